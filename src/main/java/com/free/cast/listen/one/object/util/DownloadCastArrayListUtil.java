/*
 * Stores the list of downloaded casts as one Java-serialized file and reads it back. Both loadData
 * and save find the file through initDirectoryAndFilePath. That method picks external storage when
 * it is mounted and the app cache directory otherwise, so a load only finds what a save wrote if
 * the storage state has not changed between the two calls. loadData never returns null.
 */
package com.free.cast.listen.one.object.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.DownloadCastArrayList;
import com.elrotec.android.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 다운로드받은 파일 리스트 파일 저장 유틸
 * 
 */
public class DownloadCastArrayListUtil {

	/**
	 * These are overwritten on every path lookup, so they hold only the last resolved location and
	 * are shared by all callers.
	 */
	private static String filePath; // 파일명
	private static File dir;

	public static DownloadCastArrayList loadData(Context context) {
		DownloadCastArrayList arrayList = null;

		ObjectInputStream is = null;

		try {
			is = SavedListInputStream.open(initDirectoryAndFilePath(context), DownloadCastArrayList.class, CastObject.class);
			arrayList = ((DownloadCastArrayList) is.readObject());
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			// A missing file on first run and a failed read both end here with an empty list.
			if (arrayList == null) {
				arrayList = new DownloadCastArrayList();
			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		LogUtil.d("다운로드 캐스트 파일 오브젝트 가져온 사이즈 : " + arrayList.size());
		return arrayList;
	}

	public static void save(Context context, DownloadCastArrayList downloadCastArrayList) {
		FileOutputStream fos = null;
		ObjectOutputStream os = null;

		LogUtil.d("다운로드 캐스트 최종 파일에 저장되는 사이즈 : " + downloadCastArrayList.size());

		try {
			// Opening this stream truncates the existing file before anything is written.
			fos = new FileOutputStream(initDirectoryAndFilePath(context));
			os = new ObjectOutputStream(fos);
			os.writeObject(downloadCastArrayList);
			os.flush();
		} catch (Exception e) {
			Toast.makeText(context, "다운로드 캐스트 저장에 실패하였습니다.", Toast.LENGTH_LONG).show();
			LogUtil.d("------------- " + e.toString());
		} finally {
			// Closing the ObjectOutputStream also closes fos, so fos is closed directly only when
			// the ObjectOutputStream constructor threw.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					LogUtil.d("------------- " + e.toString());
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					LogUtil.d("------------- " + e.toString());
				}
			}
		}
	}

	private static String initDirectoryAndFilePath(Context context) {
		// SD카드 마운트 확인
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// SD카드가
																						// 마운트
																						// 되어있는
																						// 경우
			dir = new File(Environment.getExternalStorageDirectory(), "freecast_one");
		} else {// 내부 파일에 저장해야하는 경우
			// This uses the same freecast_one or cache directory as the favorites file.
			dir = context.getCacheDir();
		}

		LogUtil.d("dir.exists() = " + dir.exists());

		// The mkdirs result is only logged; if it fails, opening the stream later throws and the
		// caller's catch handles it.
		if (!dir.exists()) {
			boolean isMkDir = dir.mkdirs();
			LogUtil.d("isMkDir = " + isMkDir);
		}

		// The file name is fixed, so each save replaces the whole stored list.
		filePath = dir + "/" + "downloadcast.data";

		LogUtil.d("filePath = " + filePath);
		return filePath;
	}
}
