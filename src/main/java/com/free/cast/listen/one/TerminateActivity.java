/*
 * Decides, when the app closes, whether to show a notice built from the CloseObject held by
 * AppApplication. The notice needs all four fields of that object set, popups enabled with Y, and
 * no earlier showing within the configured period on the same date. It is a non-cancelable dialog
 * with the update message, and the time it is shown is saved. Every other path ends in the catch
 * block, which finishes the activity and exits the app; the dialog's buttons either exit or open
 * the market link.
 */
package com.free.cast.listen.one;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.free.cast.listen.one.object.CloseObject;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;

public class TerminateActivity extends Activity {

	private CloseObject closeObject;
	private static final String PREFERENCE_KEY_CLOSE_ALERT_DATE = "PREFERENCE_KEY_CLOSE_ALERT_DATE";
	private static final String PREFERENCE_KEY_CLOSE_ALERT_TIME = "PREFERENCE_KEY_CLOSE_ALERT_TIME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeObject = AppApplication.getCloseObject();
		LogUtil.d("closeObject = " + closeObject);
		try {
			// All four fields are required; any null throws, so the app exits without a dialog.
			if (closeObject.getAltHour() != null && closeObject.getMarketUrl() != null && closeObject.getPopUpYn() != null && closeObject.getUpdateMsg() != null) {
				if (closeObject.getPopUpYn().equalsIgnoreCase("Y")) {
					SharedPreferences sharedPreferences = getSharedPreferences("freecastlisten_preference", Context.MODE_PRIVATE);
					String saveDate = sharedPreferences.getString(PREFERENCE_KEY_CLOSE_ALERT_DATE, "");
					String saveTime = sharedPreferences.getString(PREFERENCE_KEY_CLOSE_ALERT_TIME, "");
					String currentDate = DateUtil.getDate();
					String currentTime = DateUtil.getTime();
					LogUtil.d("saveDate = " + saveDate + ", saveTime = " + saveTime);
					LogUtil.d("currentDate = " + currentDate + ", currentTime = " + currentTime);

					// showCloseAlert writes the date and time together, so when the stored date
					// matches today, a stored time exists for the subtraction below.
					if (saveDate.equals(currentDate)) {
						int alertHour = Integer.valueOf(closeObject.getAltHour());
						LogUtil.d("alertHour  = " + alertHour);
						LogUtil.d("(currentTime - saveTime)  = " + (Integer.valueOf(currentTime) - Integer.valueOf(saveTime)));
						// 같은 날 알림 주기(시간) 이내면 다시 표시하지 않음
						if ((Integer.valueOf(currentTime) - Integer.valueOf(saveTime)) < (alertHour * 100)) {
							finish();
							// The thrown exception leads to the catch block, which also exits the
							// app.
							throw new Exception("popup alert time");
						} else {
							showCloseAlert(currentDate,currentTime);
						}
					} else {
						showCloseAlert(currentDate, currentTime);
					}
				} else {
					// popup 설정이 'N'
					throw new Exception("popup config n!!");
				}
			} else {
				throw new NullPointerException("closeObject field null");
			}
		} catch (Exception e) {
			LogUtil.e(e);
			finish();
			AppApplication.exit();
		}
	}

	/**
	 * The date and time are saved before the dialog appears, so the notice counts as shown even if
	 * no button is pressed.
	 */
	private void showCloseAlert(String currentDate, String currentTime) {
		try{
			SharedPreferences sharedPreferences = getSharedPreferences("freecastlisten_preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(PREFERENCE_KEY_CLOSE_ALERT_DATE, currentDate);
			editor.putString(PREFERENCE_KEY_CLOSE_ALERT_TIME, currentTime);
			editor.commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("알림");
			builder.setMessage(closeObject.getUpdateMsg());
			// The dialog cannot be cancelled, so the user must choose one of the two buttons.
			builder.setCancelable(false);
			builder.setPositiveButton("종료", new DialogInterface.OnClickListener () {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						finish();
						AppApplication.exit();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			});
			// This button opens the market URL and finishes only this activity, without calling
			// AppApplication.exit.
			builder.setNegativeButton("확인", new DialogInterface.OnClickListener () {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(closeObject.getMarketUrl()));
						startActivity(intent);
						finish();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			});
			builder.show();}
		catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
