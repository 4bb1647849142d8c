/*
 * Shows a notice dialog on an Activity when the shared app-info object asks for one, spacing
 * repeat showings by a date and time kept in private SharedPreferences. showIntroAlert does
 * nothing unless updateYn is "Y". On a new day it shows the dialog at once; on the same day it
 * waits until the parsed time has grown by at least 100 times 24/viewCnt. In both cases it shows
 * only while isShowRuntimeIntroAlert is false. showAlertDialog sets that flag and saves the date
 * and time before building the dialog, whose confirm button may send a click log, open url and
 * exit the app, while cancel may only exit.
 */
package com.app.integration.app.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;

public class IntroAlertDialog {
	
    private static final String	PREFERENCE_NAME_INTRO				= "PREFERENCE_NAME_INTRO";								// preference name	
    private static final String	PREFERENCE_KEY_INTRO_ALERT_DATE		= "PREFERENCE_KEY_INTRO_ALERT_DATE";					// preference key - Date(Alert Date)
    private static final String	PREFERENCE_KEY_INTRO_ALERT_TIME		= "PREFERENCE_KEY_INTRO_ALERT_TIME";					// preference key - Time(Alert Time)
    
    
    private static Activity activity;
    /**
     * Held only in memory, and nothing in this class sets it back to false, so after one show
     * attempt every later call in the same process skips the dialog whatever the dates.
     */
    private static boolean isShowRuntimeIntroAlert	= false;
    
    
    /**
     * [인트로]Alert 체크 후 조건에 맞으면 Alert dialog 표시
     * @param actv
     */
    public static void showIntroAlert(Activity actv) {
    	
    	try {
			activity		= actv;
	        LogUtil.d("activity = "+activity);
	        LogUtil.d("IntegrationAppInfo.getUpdateYn() = "+AppInfoEnum.INSTANCE.getAppInfoObject().getUpdateYn());
        	
        	// A null app-info object or a null updateYn throws here, and the outer catch ends the
        	// call with nothing shown; "y" passes as well as "Y".
        	if(AppInfoEnum.INSTANCE.getAppInfoObject().getUpdateYn().equalsIgnoreCase("Y")) {
	            SharedPreferences	pref		= activity.getSharedPreferences(PREFERENCE_NAME_INTRO, Activity.MODE_PRIVATE);
	            // The empty default makes a first run differ from today's date, which takes the
	            // else branch and shows the alert.
	            String				saveDate	= pref.getString(PREFERENCE_KEY_INTRO_ALERT_DATE, "");
	            String				saveTime	= pref.getString(PREFERENCE_KEY_INTRO_ALERT_TIME, "");
	            String 				currentDate	= DateUtil.getDate();
	            String 				currentTime	= DateUtil.getTime();
	            
	            LogUtil.d("saveDate = |"+saveDate+"|, saveTime = |"+saveTime+"|");
	            LogUtil.d("currentDate = "+currentDate+", currentTime = "+currentTime);
	            
	            if(saveDate.equals(currentDate)) {	// Show intro time check
	            	LogUtil.d("alertHour  = "+AppInfoEnum.INSTANCE.getAppInfoObject().getViewCnt());
	
	            	// Both times go through Integer.valueOf, so stored text that is not a number
	            	// throws here and the outer catch skips the alert.
	            	LogUtil.d("(currentTime - saveTime)  = "+(Integer.valueOf(currentTime) - Integer.valueOf(saveTime)));

	            	int alertHour	= 0;	// 하루(24시간)를 노출 횟수로 나눈 알림 간격(시간 단위)
	            	try {
	            		// Example: viewCnt 4 gives 6, so the time difference must reach 600.
	            		// viewCnt above 24 gives 0, and viewCnt 0 throws ArithmeticException,
	            		// which also leaves 0. In both cases any non-negative difference passes.
	            		alertHour = 24/AppInfoEnum.INSTANCE.getAppInfoObject().getViewCnt();
	            	} catch(Exception ex) {
	            		LogUtil.e(ex);
	            	}
	            	
	            	LogUtil.d("alertHour = "+alertHour+", isShowRuntimIntroAlert = "+isShowRuntimeIntroAlert);
	            	
	            	if( (Integer.valueOf(currentTime) - Integer.valueOf(saveTime)) >= (alertHour*100)  
	            		&& !isShowRuntimeIntroAlert) {	// 알림 time 적용(시간 단위)
	    	            showAlertDialog(activity, currentDate, currentTime);
	    	            
	            	}
	            } else {	// 알림 date 적용(날짜가 바뀌면 보여줌)
	            	if(!isShowRuntimeIntroAlert) {
		    	        showAlertDialog(activity, currentDate, currentTime);
	            	}
	            }
        	}        	
        	
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    	}
    }
    
    
    /**
     * Alert Dialog 생성
     * @param activity
     */
    private static void showAlertDialog(final Activity activity, String currentDate, String currentTime) {
    	try {
			// The flag is set before anything that can fail, so even a dialog that throws or is
			// skipped counts as this run's one showing.
			isShowRuntimeIntroAlert		= true;
	    	
	        SharedPreferences	pref	= activity.getSharedPreferences(PREFERENCE_NAME_INTRO, Activity.MODE_PRIVATE);
	        SharedPreferences.Editor	edit	= pref.edit();
	
	        // Date, Time 저장
	    	edit.putString(PREFERENCE_KEY_INTRO_ALERT_DATE, currentDate);
	    	edit.putString(PREFERENCE_KEY_INTRO_ALERT_TIME, currentTime);
	   		// commit writes synchronously and before the versionMsg check, so the date and time
	   		// are recorded even when no dialog appears.
	   		edit.commit();
	        
	   		if(AppInfoEnum.INSTANCE.getAppInfoObject().getVersionMsg() != null) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	            
		        builder.setTitle("알림");
		        // Not cancelable, so back or an outside touch cannot dismiss it and the user must
		        // press one of the two buttons.
		        builder.setCancelable(false);
	            builder.setMessage(AppInfoEnum.INSTANCE.getAppInfoObject().getVersionMsg());
	            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                    try {
		                	// A missing or empty introBidx sends no click log. A non-numeric one throws
		                	// here, which skips the URL and closeYn steps below.
		                	if(!TextUtils.isEmpty(AppInfoEnum.INSTANCE.getAppInfoObject().getIntroBidx())
		                			&& Integer.valueOf(AppInfoEnum.INSTANCE.getAppInfoObject().getIntroBidx()) > 0) {
			        			NetClickLog.netBannerClickLog(AppInfoEnum.INSTANCE.getAppInfoObject().getIntroBidx());
		                	}
	                    	
			        		// A null, empty or one-character url opens nothing; if startActivity
			        		// throws, the catch also skips the closeYn check.
			        		if(
			        				(AppInfoEnum.INSTANCE.getAppInfoObject().getUrl() != null) 
			        				&& (AppInfoEnum.INSTANCE.getAppInfoObject().getUrl().length() > 1)
			        		) {
				        		Intent			intent				= new Intent(Intent.ACTION_VIEW);
				        		intent.setData(Uri.parse(AppInfoEnum.INSTANCE.getAppInfoObject().getUrl()));
				        		activity.startActivity(intent);
			        		}
			        		
	                    	
	                        LogUtil.d("IntegrationAppInfo.getCloseYn() = "+AppInfoEnum.INSTANCE.getAppInfoObject().getCloseYn());
	                    	
	                        // A null closeYn throws into the catch and the app stays open; only
	                        // "Y", in either case, calls AppApplication.exit.
	                        if(AppInfoEnum.INSTANCE.getAppInfoObject().getCloseYn().equalsIgnoreCase("Y")) {
                        		AppApplication.exit();
	                        }
	                    } catch(Exception ex) {
	                    	LogUtil.e(ex);
	                    } 
	
	
	                }
	         });
	            // Cancel sends no click log and opens no URL; it only applies the same closeYn
	            // exit rule.
	            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                    try {
	                        LogUtil.d("IntegrationAppInfo.getCloseYn() = "+AppInfoEnum.INSTANCE.getAppInfoObject().getCloseYn());
	                    	
	                        if(AppInfoEnum.INSTANCE.getAppInfoObject().getCloseYn().equalsIgnoreCase("Y")) {
                        		AppApplication.exit();
	                        }
	                    } catch(Exception ex) {
	                    	LogUtil.e(ex);
	                    } 
	                }
	         });
	            
	            builder.show();
	   		}
	   		
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    	}
    }
}
