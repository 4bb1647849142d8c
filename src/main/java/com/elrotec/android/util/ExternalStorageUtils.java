/*
 * Reports how many bytes of external storage the app can still use.
 */
package com.elrotec.android.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * 외장 메모리 관련 유틸.
 */
public class ExternalStorageUtils {

	/** Free bytes available to the app on external storage; 0 when it is not mounted or unreadable. */
	@SuppressWarnings("deprecation")
	public static long getAvailableSize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}

		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The long-returning StatFs getters exist from API 18; older releases use the int
			// getters, widened to long before multiplying so large cards do not overflow int.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			}
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			LogUtil.e(e);
			return 0;
		}
	}
}
