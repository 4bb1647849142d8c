/*
 * Supplies rows for the intro banner list. A banner whose id is "adlibr" becomes an ad container
 * view, and every other banner becomes an image row loaded through AQuery. Taps on image rows
 * reach onClickBanner, which finds the banner by the position stored in the view's tag and sends a
 * click log. It then either launches the installed app named by the link's "id=" value or opens
 * the link itself.
 */
package com.free.cast.listen.one.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.IntroActivity;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.BannerObject;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;
import java.util.List;

public class IntroBannerListAdapter extends ArrayAdapter<BannerObject> {

	private Activity context;
	private ArrayList<BannerObject> list;
	private LayoutInflater inflater;
	private static final int RESOURCE_ID = R.layout.row_intro_banner_list;
	/**
	 * A single ad view is inflated once and returned for every "adlibr" position, so IntroActivity
	 * binds its ad container only one time per adapter.
	 */
	private View adlibrView;
	private AQuery aQuery;

	public IntroBannerListAdapter(Context context, ArrayList<BannerObject> list) {
		super(context, RESOURCE_ID, list);
		LogUtil.d();

		this.context = (Activity) context;
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LogUtil.d("list = " + ((this.list != null) ? this.list.size() : "list is null "));
		
		aQuery = new AQuery(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored: every image row is inflated fresh. On any exception, such as a
		// null banner id, null is returned.
		View row = null;

		try {
			
			if(list.get(position).getBannerId().equals("adlibr")){
				if(adlibrView == null){
					adlibrView = inflater.inflate(R.layout.adview_layout, null);
					AdlibAdViewContainer adlibrContainer = (AdlibAdViewContainer) adlibrView.findViewById(R.id.adlibr_view);
					IntroActivity.getInstance().bindAdsContainer(adlibrContainer);
				}
				row = adlibrView;
			}else{
				row = inflater.inflate(RESOURCE_ID, null);
				row.setBackgroundColor(Color.TRANSPARENT);
		        ImageView item = (ImageView) row.findViewById(R.id.row_intro_banner_imageview);
				// AQuery's image(url, memCache, fileCache) skips the memory cache and uses the
				// file cache. The position is stored as a String tag, and clicked(this,
				// "onClickBanner") finds the handler by name, so renaming that method or changing
				// its signature silently breaks taps.
				aQuery.id(item).image(list.get(position).getBannerImageUrl(), false, true).tag(position+"").clickable(true).clicked(this, "onClickBanner");
			}
		} catch (Exception e) {
			LogUtil.e(e.toString());
			row = null;
		}
		return row;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Must stay public and take a single View, because AQuery invokes it by name.
	 */
	public void onClickBanner(View view){
		
		LogUtil.d("v = " + view + ", v.tag = " + view.getTag());
		
		try {
			// Any network state other than UNKNOWN lets the click proceed; otherwise only a toast
			// is shown.
			if (AndroidUtil.getNetworkState(context) != NetworkInfo.State.UNKNOWN) {
				// The tag index is applied to the intro banner list held by AppApplication, not to
				// this adapter's list, so the two must share the same order.
				BannerObject bannerObject = AppApplication.getIntroBannerApiObject().getIntroBanners().get(Integer.parseInt((String) view.getTag()));
				LogUtil.d("bannerObject.toString() = " + bannerObject.toString());

				// NET LOG
				NetClickLog.netBannerClickLog(bannerObject.getBannerId());
				
				if (bannerObject != null && bannerObject.getBannerLinkUrl() != null) {
					
					// The package name is everything after the first "id=". For example,
					// "...details?id=com.example.app" yields "com.example.app". Text after a later
					// "&" stays part of the name. Without "id=", indexOf returns -1 and the
					// substring starts at the third character.
					String appPackageName = bannerObject.getBannerLinkUrl().substring(bannerObject.getBannerLinkUrl().indexOf("id=")+3);
					
					LogUtil.d("appPackageName = " + appPackageName);
					PackageManager packageManager = context.getPackageManager();
					// Every installed package is scanned, and only packages with a launch intent
					// can match.
					List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

					boolean isApp = false;

					// Installed package names are compared ignoring case. The first match that has a
					// launch intent launches that app and stops the loop; otherwise the store page
					// opens below.
					for (int j = 0, len = packageList.size(); j < len; j++) {
						PackageInfo pi = packageList.get(j);

						if (pi.packageName.equalsIgnoreCase(appPackageName) && packageManager.getLaunchIntentForPackage(pi.packageName) != null) {
							Toast.makeText(context, "앱을 실행합니다.", Toast.LENGTH_SHORT).show();
							LogUtil.d("pi.packageName = " + pi.packageName);

							Intent intent = packageManager.getLaunchIntentForPackage(pi.packageName);
							intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);

							isApp = true;
							break;
						}
					}

					if (isApp == false) { // 앱이 설치 되어있지 않을 때
						Toast.makeText(context, "해당 앱이 없습니다. 설치 페이지로 이동합니다.", Toast.LENGTH_SHORT).show();

						// The link is trimmed before parsing because surrounding whitespace would
						// be kept in the Uri.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerObject.getBannerLinkUrl().trim()));
						intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
					
				}
			}else{
				Toast.makeText(context, context.getString(R.string.network_unknown), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
	}
}
