/*
 * Stores the user's subscribed programs as one Java-serialized list file, capped at MAX_SIZE
 * entries and kept newest first. Every change loads the whole list with loadData, edits it in
 * memory and writes it all back through save. Each step finds the file again with
 * initDirectoryAndFilePath, in the same directory as the download list. checkListFavoritesState
 * reads the same file to mark program rows as subscribed, then refreshes an adapter on the UI
 * thread.
 */
package com.free.cast.listen.one.object.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.free.cast.listen.one.object.FavoritesArrayList;
import com.free.cast.listen.one.object.ProgramObject;
import com.elrotec.android.util.DateUtil;
import com.elrotec.android.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FavoritesArrayListUtil {

	/**
	 * saveData checks this cap before adding, and maxControl trims to it on every load.
	 */
	private static int MAX_SIZE = 100;

	private static String filePath; // 파일명
	private static File dir;

	public static FavoritesArrayList loadData(Context context) {
		FavoritesArrayList arrayList = null;

		ObjectInputStream is = null;

		try {
			is = SavedListInputStream.open(initDirectoryAndFilePath(context), FavoritesArrayList.class, ProgramObject.class);
			arrayList = ((FavoritesArrayList) is.readObject());
			is.close();
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			// Any read failure, including a missing file, falls back to an empty list, so callers
			// never get null.
			if (arrayList == null) {
				arrayList = new FavoritesArrayList();
			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		// Trimming on load means callers never see more than MAX_SIZE items, even if a longer list
		// was written.
		maxControl(arrayList);
		LogUtil.d("구독목록 가져온 사이즈 : " + arrayList.size());
		return arrayList;
	}

	/**
	 * 구독 아이템 오브젝트 저장
	 */
	public static boolean saveData(Context context, ProgramObject programObject) {
		FavoritesArrayList arrayList = loadData(context);

		// A full list rejects every save, even one that would only move an existing program to the
		// front; with 100 items nothing is added.
		if (arrayList.size() < MAX_SIZE) {
			for (int i = 0; i < arrayList.size(); i++) {
				// Ids are matched after trimming, so an entry that differs only in surrounding
				// spaces counts as the same program and is removed before the re-insert.
				if (arrayList.get(i).getProgramId().trim().equals(programObject.getProgramId().trim())) {
					LogUtil.d("중복되는 ID 삭제 :" + i);
					arrayList.remove(i);
					break;
				}
			}

			// 여기에 구독일자를 셋해준다.
			programObject.setFavoritesDate(DateUtil.getDateTimeMillis());

			// Index 0 puts the newest subscription first: saving B into [A, B, C] gives [B, A, C],
			// with B carrying its new date.
			arrayList.add(0, programObject);
			// save shows its own toast when the write fails, but this method still shows the
			// success toast and returns true.
			save(context, arrayList);

			Toast.makeText(context, "구독목록에 저장되었습니다.", Toast.LENGTH_LONG).show();

			return true;
		} else {
			Toast.makeText(context, "더 이상 등록할 수 없습니다.", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * 구독 목록 전체 저장
	 */
	public static void saveAll(Context context, FavoritesArrayList favoritesArrayList) {
		// The given list is written as it is, with no MAX_SIZE trimming; the cap is applied again
		// on the next loadData.
		FileOutputStream fos = null;
		ObjectOutputStream os = null;

		LogUtil.d("최종 파일에 저장되는 사이즈 : " + favoritesArrayList.size());

		try {
			fos = new FileOutputStream(initDirectoryAndFilePath(context));
			os = new ObjectOutputStream(fos);
			os.writeObject(favoritesArrayList);
			os.flush();
		} catch (Exception e) {
			Toast.makeText(context, "구독목록에 저장에 실패하였습니다.", Toast.LENGTH_LONG).show();
			LogUtil.d("------------- " + e.toString());
		} finally {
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

	/**
	 * 구독 아이템 오브젝트 삭제
	 */
	public static void removeData(Context context, String programId) {
		FavoritesArrayList arrayList = loadData(context);
		LogUtil.d("삭제하려고 가지고 온 사이즈 : " + arrayList.size() + "삭제할 ID = " + programId);

		// Only the first trimmed-id match is removed, and the list is written back even when
		// nothing matched.
		for (int i = 0; i < arrayList.size(); i++) {
			if (arrayList.get(i).getProgramId().trim().equals(programId.trim())) {
				LogUtil.d("해당 아이디 삭제 :" + i);
				arrayList.remove(i);
				break;
			}
		}

		LogUtil.d("삭제 후 사이즈 : " + arrayList.size());
		save(context, arrayList);

		Toast.makeText(context, "구독이 취소되었습니다.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 구독 목록 파일 저장
	 */
	private static void save(Context context, FavoritesArrayList favoritesArrayList) {

		// The write steps match saveAll; fos is closed on its own only if the ObjectOutputStream
		// constructor threw.
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		LogUtil.d("최종 파일에 저장되는 사이즈 : " + favoritesArrayList.size());

		try {
			fos = new FileOutputStream(initDirectoryAndFilePath(context));
			os = new ObjectOutputStream(fos);
			os.writeObject(favoritesArrayList);
			os.flush();
		} catch (Exception e) {
			Toast.makeText(context, "구독목록에 저장에 실패하였습니다.", Toast.LENGTH_LONG).show();
			LogUtil.d("------------- " + e.toString());
		} finally {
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

	/**
	 * MAX_SIZE 개를 넘는 항목은 뒤에서부터 제거
	 */
	private static void maxControl(FavoritesArrayList favoritesArrayList) {

		// Example: 103 items give lastIndex 102, and the loop removes indexes 102, 101 and 100,
		// leaving 100; a list of 100 or fewer skips the loop.
		int lastIndex = favoritesArrayList.size() - 1;

		for (int i = lastIndex; i > MAX_SIZE - 1; i--) {
			favoritesArrayList.remove(i);
		}
	}

	/**
	 * 저장 디렉토리와 파일 경로 설정
	 */
	private static String initDirectoryAndFilePath(Context context) {
		// SD카드 마운트 확인
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// SD카드가
																						// 마운트
																						// 되어있는
																						// 경우
			dir = new File(Environment.getExternalStorageDirectory(), "freecast_one");
		} else {// 내부 파일에 저장해야하는 경우
			// Without mounted external storage the cache directory is used, so the list can be
			// read from a different place than it was saved to.
			dir = context.getCacheDir();
		}

		LogUtil.d("dir.exists() = " + dir.exists());

		if (!dir.exists()) {
			boolean isMkDir = dir.mkdirs();
			LogUtil.d("isMkDir = " + isMkDir);
		}

		// The file name is fixed; saveData, removeData and saveAll all overwrite this one file.
		filePath = dir + "/" + "favorites.data";

		LogUtil.d("filePath = " + filePath);
		return filePath;

	}

	// 목록의 구독 상태를 갱신한다.
	// 어댑터를 따로 인자로 넘겨주도록 하고,
	// ui쓰레드에서 어댑터를 갱신하도록 한다.
	public static void checkListFavoritesState(final Context context, final ArrayAdapter<ProgramObject> adapter, ArrayList<ProgramObject> programList) {
		// Any exception, including one from a context that is not an Activity, is swallowed, and
		// then the adapter is not refreshed.
		try {
			FavoritesArrayList favoritesArrayList = FavoritesArrayListUtil.loadData(context);
			
			for (int i = 0; i < programList.size(); i++) {
				ProgramObject program = programList.get(i);
				// Every flag is reset first, so a program that was unsubscribed loses its mark.
				program.setFavorites(false);
				
				// Each program is compared with every favorite, which is at most 100 comparisons
				// per row after maxControl.
				for (int j = 0; j < favoritesArrayList.size(); j++) {
					ProgramObject programObjectFavorites = favoritesArrayList.get(j);
	
					// This match ignores case but not surrounding spaces, unlike the trimmed,
					// case-sensitive match in saveData and removeData.
					if (program.getProgramId().equalsIgnoreCase(programObjectFavorites.getProgramId())) {
						program.setFavorites(true);
						break;
					}
				}
			}
	
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only this refresh is posted to the UI thread; the flag updates above run on
					// the calling thread.
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
		}
	}
}
