/*
 * Shows one-button AlertDialogs straight away; the shorter overload passes a null listener, so its
 * button only dismisses.
 */
package com.elrotec.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 알림 다이얼로그 유틸.
 */
public class DialogUtils {

	/** A one-button dialog; the button only closes it. */
	public static void showDialog(Context context, String title, String message, String positiveButton) {
		showDialog(context, title, message, positiveButton, null);
	}

	/**
	 * A one-button dialog. With a listener the dialog cannot be cancelled with the back key, so the
	 * listener is the only way out.
	 */
	public static void showDialog(Context context, String title, String message, String positiveButton, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButton, listener);
		// A dialog that has a listener can be closed only through its button, so the listener runs
		// whenever the dialog goes away.
		builder.setCancelable(listener == null);
		// show() needs a context that can host a window, such as a running Activity.
		builder.show();
	}
}
