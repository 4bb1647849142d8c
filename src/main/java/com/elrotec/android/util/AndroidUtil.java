package com.elrotec.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Every method takes a Context and reads a system or package service; nothing is cached between
 * calls.
 */
public class AndroidUtil {
	
	/** 디바이스 ID를 가져옵니다.*/
	public static String getDeviceId(Context context){
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)); 
		return telephonyManager.getDeviceId();
	}
	
	/** 폰번호를 가져와 뒤 10자리를 0으로 시작하는 형태로 변환*/
	public static String getPhoneNum(Context context){
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)); 
		String phoneNum = telephonyManager.getLine1Number();
		if(phoneNum == null){
			phoneNum = "";
		}
		// Keeps the last 10 characters (a shorter number whole) and forces a leading 0, e.g.
		// "+821012345678" (13 chars) becomes "1012345678", then "01012345678". A null number comes
		// back as an empty string, and a single character comes back unchanged.
		if(phoneNum.length() > 1){
			int startIndex = Math.max(0, phoneNum.length() - 10);
			phoneNum = phoneNum.substring(startIndex, phoneNum.length());
			if(!phoneNum.substring(0, 1).equals("0")){
				phoneNum = "0"+phoneNum;
			}
			// A result starting with "02" is rebuilt from its last 9 characters behind one "0", so
			// it ends up 10 characters long; a shorter one stays as it is.
			if(phoneNum.substring(0, 2).equals("02")){
				startIndex = Math.max(1, phoneNum.length() - 9);
				phoneNum = "0"+phoneNum.substring(startIndex, phoneNum.length());
			}
		}
		return phoneNum;
	}
	
	/** 현재 네트워크 타입 가져옴, 없으면 -1 */
	public static int getNetworkType(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// -1 means no active network; otherwise this is the ConnectivityManager TYPE_* value of
		// the active network.
		int netType = -1;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo(); 
		if(info == null ){ 
			return netType; 
		}else{ 
			netType = info.getType();
		} 
		return netType;
	}
	
	/** 현재 네트워크 상태 반환 */
	public static NetworkInfo.State getNetworkState(Context context){
		NetworkInfo.State networkState = NetworkInfo.State.DISCONNECTED;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo(); 
		// With no active network the result is UNKNOWN.
		if(info == null ){ 
			networkState = NetworkInfo.State.UNKNOWN;
			return networkState;
		}else{ 
			LogUtil.e("getNetworkState = "+connectivityManager.getActiveNetworkInfo().getState());
			networkState = connectivityManager.getActiveNetworkInfo().getState();
		} 
		return networkState;
	}
	
	/** 패키지 버전명을 가져옵니다.*/
	public static String getPackageVersion(Context context){
		// Stays empty when the lookup of this app's own package throws.
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/** 패키지 버전 코드명을 가져옵니다.*/
	public static int getPackageVersionCode(Context context){
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	/** 기기의 모델명을 가져옵니다. */
	public static String getModel(){
		return Build.MODEL;
	}
	
	/**
	 * Returns the package name reported by PackageManager, or an empty string if the lookup fails.
	 */
	public static String getPackagePkgName(Context context){
		String packageName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			packageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageName;
	}
}
