// Stand-in for the Kakao link SDK's KakaoLink: hands the message to KakaoTalk with a plain Intent.
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {

	private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
	private static final String LINK_PREFIX = "kakaolink://send?";

	private final String appId;

	private KakaoLink(String appId) {
		this.appId = appId;
	}

	public static KakaoLink getKakaoLink(Context context) {
		// Uses the package name as the app id, where the library reads an app key from the
		// manifest.
		return new KakaoLink(context.getPackageName());
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder(appId);
	}

	/**
	 * Opens KakaoTalk on the message. Without KakaoTalk installed startActivity throws
	 * ActivityNotFoundException.
	 */
	public void sendMessage(String linkMessage, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_PREFIX + linkMessage));
		intent.setPackage(KAKAOTALK_PACKAGE);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
