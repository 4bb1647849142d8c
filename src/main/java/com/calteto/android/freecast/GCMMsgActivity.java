/*
 * Opened from a push notification, this activity reports the open to the push server and then
 * forwards the user to the pushed link. It reads the extras that GcmIntentService.sendNotification
 * puts on its intent, but only push_id and linkUrl steer the work. A linkUrl naming an installed
 * package launches that app; any other link goes to whatever app can view it. Any exception falls
 * back to launching this app, and every path calls finish().
 */
package com.calteto.android.freecast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elrotec.android.util.LogUtil;

import java.util.Iterator;
import java.util.List;

public class GCMMsgActivity extends Activity { 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.dLine();
		try{
			String push_id = getIntent().getStringExtra(GcmIntentService.EXTRA_PUSH_ID);
			String messageStr = getIntent().getStringExtra(GcmIntentService.EXTRA_MESSAGE);
			String linkType = getIntent().getStringExtra(GcmIntentService.EXTRA_LINK_TYPE);
			String linkUrl = getIntent().getStringExtra(GcmIntentService.EXTRA_LINK_URL);
			String image_url = getIntent().getStringExtra(GcmIntentService.EXTRA_IMAGE_URL);
			
			LogUtil.d("push_id = " + push_id);
			LogUtil.d("message = " + messageStr);
			LogUtil.d("linkType = " + linkType);
			LogUtil.d("linkUrl = " + linkUrl);
			LogUtil.d("imageUrl = " + image_url);
			LogUtil.d("getPackageName() = " + getPackageName());
			
			String url = "http://push.example/gcm/push_connected.asp?push_id="+push_id;
			LogUtil.d("url = " + url);
			AQuery aq = new AQuery(this);
			// The request runs asynchronously and its callback only logs, so the redirect below
			// does not wait for it and a failed report changes nothing.
			aq.ajax(url, String.class, new AjaxCallback<String>(){
				@Override
				public void callback(String url, String object,	AjaxStatus status) {
					try {
						LogUtil.d("url = " + url + "\nobject = " + object );
						LogUtil.d(status);
					} catch (Throwable e) {
						LogUtil.e(e);
					}
				}
			});
			
			String packageName = linkUrl.replaceAll("market[:][/][/]details[?]id=", "");
			LogUtil.d("packageName = " + packageName);
			
			PackageManager pkgManager = getPackageManager();
			List<PackageInfo> appInfoList = pkgManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			Iterator<PackageInfo> iterator = appInfoList.iterator();
			
			PackageInfo pi = null;
			while(iterator.hasNext()){
				pi = iterator.next();
				if(pi.packageName.equalsIgnoreCase(packageName)){
					// A package without a launcher activity, such as one uninstalled with its
					// data kept, gives a null intent; linkUrl is then viewed below.
					Intent i = pkgManager.getLaunchIntentForPackage(packageName);
					if(i == null) {
						break;
					}
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(i);
					finish();
					return;
				}
			}
			// Reached when no installed package matched, or the match had no launch intent.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i);
			finish();
		}catch(Exception e){
			// Fallback for any failure above, such as a null linkUrl or no app able to view the
			// link.
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i);
			finish();
			LogUtil.e(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
