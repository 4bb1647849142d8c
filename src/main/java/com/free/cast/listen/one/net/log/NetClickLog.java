/*
 * Sends analytics requests whose results the caller never sees. The UV log sends the device id,
 * encrypted with a key and IV from string resources, through AQuery and only logs the response.
 * Each click log reads a URL template from the application context's resources, formats an id into
 * it, and passes the URL to a NetworkThread that it starts. Every method catches Throwable and
 * only logs it, so no failure reaches the caller.
 */
package com.free.cast.listen.one.net.log;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.free.cast.listen.one.AppApplication;
import com.elrotec.android.net.NetworkThread;
import com.elrotec.android.security.StringEncrypter;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.HashMap;
import java.util.Map;

public class NetClickLog {

	/**
	 * UV 로그를 수집합니다.
	 *
	 * @param c
	 */
	public static void netUVLog(final Context c){
		try{
			String url = c.getString(R.string.api_uv_log);

			// A new encrypter is built on every call from the key and IV string resources.
			StringEncrypter encrypter = new StringEncrypter(c.getString(R.string.security_key), c.getString(R.string.security_iv));
			LogUtil.e("device_id = "+encrypter.encrypt(AndroidUtil.getDeviceId(c)));

			Map<String, Object> params = new HashMap<>();
			// The encrypted id, not the raw device id, is the only parameter sent.
			params.put("device_id", encrypter.encrypt(AndroidUtil.getDeviceId(c)));

			AQuery aq = new AQuery(c);
			// The callback only logs the URL, the body and the status; nothing is returned to the
			// caller.
			aq.ajax(url, params, String.class, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					try{
						LogUtil.d("url = " + url + "\nobject = " + object);
						LogUtil.d(status);

					}catch(Exception e){
						LogUtil.e(e);
					}
				}
			});

		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	/**
	 * 배너 클릭 로그 로그를 수집합니다.
	 */
	public static void netBannerClickLog(String bannerIdx){ 
		try{
			// Reads resources through AppApplication.getAppContext, so callers need no Context,
			// but that application context must already be available.
			String url = AppApplication.getAppContext().getString(R.string.api_click_log_banner);
			// The id replaces the format specifier in the resource template; a template that does
			// not match throws, and the throw is caught below.
			url = String.format(url, bannerIdx);
			NetworkThread networkThread = new NetworkThread();
			networkThread.setReqUrl(url);
			networkThread.start();
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	/**
	 * 캐스트 클릭 로그 로그를 수집합니다.
	 */
	public static void netCastClickLog(String castId){
		try{
			String url = AppApplication.getAppContext().getString(R.string.api_click_log_cast);
			// Same flow as the banner log, with a cast template and a cast id.
			url = String.format(url, castId);
			NetworkThread networkThread = new NetworkThread();
			networkThread.setReqUrl(url);
			networkThread.start();
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	/**
	 * 프로그램 클릭 로그 로그를 수집합니다.
	 */
	public static void netProgramClickLog(String programId){
		try{
			String url = AppApplication.getAppContext().getString(R.string.api_click_log_program);
			// Same flow, with the program template and a program id.
			url = String.format(url, programId);
			NetworkThread networkThread = new NetworkThread();
			networkThread.setReqUrl(url);
			networkThread.start();
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}

	/**
	 * 다운로드 클릭 로그 로그를 수집합니다.
	 */
	public static void netCastDownloadClickLog(String castId){
		try{
			String url = AppApplication.getAppContext().getString(R.string.api_click_log_download);
			// The download log formats the cast id into its own template.
			url = String.format(url, castId);
			NetworkThread networkThread = new NetworkThread();
			networkThread.setReqUrl(url);
			networkThread.start();
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}
	
	/**
	 * 메인 접속 로그 로그를 수집합니다.
	 */
	public static void netMainClickLog(){
		try{
			NetworkThread networkThread = new NetworkThread();
			// Takes no id, so the main template is used unformatted.
			networkThread.setReqUrl(AppApplication.getAppContext().getString(R.string.api_click_log_main));
			networkThread.start();
		}catch(Throwable e){
			LogUtil.e(e);
		}
	}	
}
