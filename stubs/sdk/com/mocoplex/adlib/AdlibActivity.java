// Stand-in for the Adlib ad SDK's AdlibActivity: shows no ads.
package com.mocoplex.adlib;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Base activity of the ad screens. No ad platform is available here, so a bound banner container
 * stays empty and every interstitial request fails.
 */
public class AdlibActivity extends Activity {

	/**
	 * Interstitial answer: every ad platform failed.
	 */
	private static final int INTERSTITIAL_ALL_FAILED = 8526;

	private String adlibKey;
	private AdlibAdViewContainer adsContainer;

	protected void setAdlibKey(String key) {
		this.adlibKey = key;
	}

	/**
	 * Keeps the container; no ad is ever put into it.
	 */
	public void bindAdsContainer(AdlibAdViewContainer container) {
		this.adsContainer = container;
	}

	/**
	 * No ad platform can deliver, so the handler gets the "all failed" answer with the reason as
	 * obj, as the real SDK reports a failed request.
	 */
	public void loadFullInterstitialAd(Handler handler) {
		if (handler == null) {
			return;
		}
		Message.obtain(handler, INTERSTITIAL_ALL_FAILED, "no ad platform available").sendToTarget();
	}
}
