/*
 * A single-method callback with no arguments and no result.
 */
package com.elrotec.android.ui;

/**
 * Told when the user cancels the LoadingDialog.
 */
public interface LoadingDialogCancelListener {

	void onLoadingDialogCancel();
}
