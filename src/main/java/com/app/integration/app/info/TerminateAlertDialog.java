/*
 * Handles a back press on an Activity and returns true to tell the caller that a press-again Toast
 * was shown and the press should be held. When the app-info object has endUpdateYn "Y", an end
 * dialog with endMsg appears. If endViewCnt is "Y" it appears once per day, by the date stored in
 * private SharedPreferences; otherwise it appears on every press. In the remaining cases,
 * including later presses that day, the static isFinishKey turns a first press into the Toast and
 * a second into finishExit. finishExit ends the app only through an Adlib full interstitial ad.
 */
package com.app.integration.app.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.mocoplex.adlib.AdlibActivity;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;

public class TerminateAlertDialog {
	
    private static final String	PREFERENCE_NAME_TERMINATE				= "PREFERENCE_NAME_TERMINATE";			// preference name	
    private static final String	PREFERENCE_KEY_TERMINATE_ALERT_DATE		= "PREFERENCE_KEY_TERMINATE_ALERT_DATE";// preference key - Date(Alert Date)
    
    /**
     * Starts false; the first plain back press sets it and shows a Toast, and the next plain press
     * with it still true calls finishExit. Only initFinishKey clears it.
     */
    private static boolean		isFinishKey;
    private static Activity 	activity;
    
    
    /**
     * Lets the caller re-arm the two-press exit, so the next back press shows the Toast again
     * instead of exiting.
     */
    public static void initFinishKey() {
    	isFinishKey		= false;
    }
    
    
    /**
     * [종료]Alert 체크
     * @param activity
     * @return 'true' - 종료 안내 Toast 표시(Back 키 한번 더 대기)
     * @catch false - activity 종료
     */
    public static boolean showTerminateAlert(Activity activity) {
    	boolean returnValue = false;
    	
    	try {
            LogUtil.d("AppInfoEnum.INSTANCE.getAppInfoObject() = "+AppInfoEnum.INSTANCE.getAppInfoObject());
        	if(AppInfoEnum.INSTANCE.getAppInfoObject() != null) {
                LogUtil.d("IntegrationAppInfo.getEndUpdateYn() = "+AppInfoEnum.INSTANCE.getAppInfoObject().getEndUpdateYn());
        	}
        	
        	// A missing app-info object or a null endUpdateYn falls to the plain two-press branch
        	// instead of throwing.
        	if( (AppInfoEnum.INSTANCE.getAppInfoObject() != null)
        			&& (AppInfoEnum.INSTANCE.getAppInfoObject().getEndUpdateYn() != null)
        			&& (AppInfoEnum.INSTANCE.getAppInfoObject().getEndUpdateYn().equalsIgnoreCase("Y")) ) 
        	{
	            SharedPreferences	pref		= activity.getSharedPreferences(PREFERENCE_NAME_TERMINATE, Activity.MODE_PRIVATE);
	            // The empty default makes the first check ever differ from today, so the end
	            // dialog is shown.
	            String				saveDate	= pref.getString(PREFERENCE_KEY_TERMINATE_ALERT_DATE, "");
	            String 				currentDate	= DateUtil.getDate();
	            
	            LogUtil.d("saveDate = "+saveDate+", currentDate = "+currentDate);
	            
	            LogUtil.d("IntegrationAppInfo..getEndViewCnt() = "+AppInfoEnum.INSTANCE.getAppInfoObject().getEndViewCnt());
	            // Compared case-sensitively, so "y" is not "Y" and the dialog shows on every
	            // press; a null here throws and the catch finishes the activity.
	            if(AppInfoEnum.INSTANCE.getAppInfoObject().getEndViewCnt().equals("Y")) {	// Show terminate time check
		            if(!saveDate.equals(currentDate)) {	// 알림 date 적용(날짜가 바뀌면 보여줌)
			            // The dialog path returns false and leaves isFinishKey unchanged, so the
			            // button chosen decides what follows.
			            showAlertDialog(activity, currentDate);
		            
		            } else {	// Show time check
		            	// Once the dialog has been shown today, further presses use the same
		            	// two-press Toast as the plain branch.
		            	if(isFinishKey) {	// Back key check
					        finishExit(activity);	// application finish
		            	} else {
		            		isFinishKey		= true;
					        Toast.makeText(activity, "Back 키를 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
					        returnValue		= true;
		            	}
		            }
	            } else {
		            showAlertDialog(activity, currentDate);
	            }
	            
        	} else {
	            LogUtil.d("isFinishKey = "+isFinishKey);
	            if(isFinishKey) {	// Back key check
			        finishExit(activity);	// application finish
	            } else {
	            	isFinishKey		= true;
			        Toast.makeText(activity, "Back 키를 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
			        returnValue		= true;
	            }
        	}
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    		// Any exception, such as a null endViewCnt, finishes only this activity and returns
    		// false, without the ad or AppApplication.exit.
    		activity.finish();
    	}
        
        return	returnValue;
    }
    
    
    /**
     * 종료 Alert Dialog 생성
     * @param activity
     */
    private static void showAlertDialog(final Activity activity, String currentDate) {
    	try {
	        SharedPreferences	pref	= activity.getSharedPreferences(PREFERENCE_NAME_TERMINATE, Activity.MODE_PRIVATE);
	        SharedPreferences.Editor	edit	= pref.edit();
	
	        // Date 저장
	    	edit.putString(PREFERENCE_KEY_TERMINATE_ALERT_DATE, currentDate);
	   		// commit runs before the dialog is built, so today's date is saved even if building or
	   		// showing the dialog throws.
	   		edit.commit();
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            
            builder.setTitle("알림");
            builder.setMessage(AppInfoEnum.INSTANCE.getAppInfoObject().getEndMsg());
            builder.setCancelable(false);
            // This button ends through finishExit, which has no effect unless the activity is an
            // AdlibActivity.
            builder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // FINISH
                	finishExit(activity);	// application finish
                }
         });
            // This button does not exit: the dialog dismisses, endUrl opens, and the click log is
            // sent only after startActivity returns.
            builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	try {

                        LogUtil.d("IntegrationAppInfo.getEndUrl() = "+AppInfoEnum.INSTANCE.getAppInfoObject().getEndUrl());

                    	Intent		intent		= new Intent(Intent.ACTION_VIEW);
                		intent.setData(Uri.parse(AppInfoEnum.INSTANCE.getAppInfoObject().getEndUrl()));
                		activity.startActivity(intent);
                		
	                	// endBidx has no empty check, so null or non-numeric text throws
	                	// NumberFormatException here and only the click log is lost.
	                	if(Integer.valueOf(AppInfoEnum.INSTANCE.getAppInfoObject().getEndBidx()) > 0) {
		        			NetClickLog.netBannerClickLog(AppInfoEnum.INSTANCE.getAppInfoObject().getEndBidx());
	                	}
                	} catch(Exception ex) {
                		LogUtil.e(ex);
                	}
                }
         });
            
            builder.show();
            
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    	}
    }
    
    
    /**
     * application finish
     */
    private static void finishExit(final Activity activity) {
    	try {
	        // For any other Activity type this method does nothing.
	        if(activity instanceof AdlibActivity) {
	        	/*
	        		 * [RETURN MESSAGE]
	        		 * case -1;	// Interstitial - onFailedToReceiveAd
	        		 * case 1;	// Interstitial - onReceiveAd
	        		 * case 8526:	// All Failed
	        		 * case 8527:	// onClosedAd
	        		 */
	        	((AdlibActivity)activity).loadFullInterstitialAd(new Handler() {
	                @Override
	                public void handleMessage(Message msg) {
	                    try {
	                        // Ending waits for the ad SDK's message: 8526, -1 and 8527 finish the
	                        // activity and call AppApplication.exit, while 1 only logs, so the app
	                        // stays up until a later message arrives.
	                        switch (msg.what) {
	                        case 8526:
	                            /*
	                             * ADLIB SDK 로부터 모든 AD REQUEST 가 실패 했을 때 받은 메시지
	                             */
	                            LogUtil.d("ADLIBr, [Interstitial] All Failed.");
                                activity.finish();
                  		        AppApplication.exit();
	
	                            break;
	                        case -1:
	                            LogUtil.d("ADLIBr, [Interstitial] onFailedToReceiveAd " + (String) msg.obj);
                                activity.finish();
                  		        AppApplication.exit();
	                            break;
	                        case 1:
	                            LogUtil.d("ADLIBr  [Interstitial] onReceiveAd " + (String) msg.obj);
	                            break;
	                        case 8527:
	                            LogUtil.d("ADLIBr, [Interstitial] onClosedAd " + (String) msg.obj);
                                activity.finish();
                  		        AppApplication.exit();
	                            break;
	                        }
	                    } catch (Exception e) {
	                    }
	                }
	            });
	        }
    	} catch(Exception ex) {
    		LogUtil.e(ex);
    	}
    }
}
