// Stand-in for Google Play services' GooglePlayServicesUtil: the local GCM stand-in is always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Every code other than SUCCESS counts as recoverable here. The library answers true only
		// for some codes, such as a missing or outdated service.
		return errorCode != ConnectionResult.SUCCESS;
	}

	/**
	 * A plain notice; there is nothing to install or update, so requestCode is not used.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
