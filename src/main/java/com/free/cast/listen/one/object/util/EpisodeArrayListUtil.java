/*
 * Keeps the downloaded episode ids as a list in shared preferences under SP_KEY_CAST_PID, through
 * StringUtils. Each call reads the whole list, changes it in memory and writes it all back. Ids
 * are compared with exact, case-sensitive equals, and every entry is cast to String.
 */
package com.free.cast.listen.one.object.util;

import android.content.Context;

import com.elrotec.android.util.StringUtils;

import java.util.ArrayList;

/**
 * SharedPreferences 다운로드받은 에피소드 PID 관련 유틸
 * 
 */
public class EpisodeArrayListUtil {

	public static void episodeSave(Context context, String pid) {
		ArrayList<Object> arrayList;
		arrayList = StringUtils.getArrayListPreferences(context, StringUtils.SP_KEY_CAST_PID);

		// Returning early on a match keeps each id at most once; for example, saving p1 into [p1,
		// p2] writes nothing.
		if (arrayList.size() > 0) {
			for (int i = 0; i < arrayList.size(); i++) {
				if (((String) arrayList.get(i)).equals(pid)) {
					return;
				}
			}
		}

		arrayList.add(pid);
		StringUtils.setArrayListPreferences(context, StringUtils.SP_KEY_CAST_PID, arrayList);
	}

	public static void episodeDel(Context context, String pid) {
		ArrayList<Object> arrayList;
		arrayList = StringUtils.getArrayListPreferences(context, StringUtils.SP_KEY_CAST_PID);

		if (arrayList.size() > 0) {
			for (int i = 0; i < arrayList.size(); i++) {
				if (((String) arrayList.get(i)).equals(pid)) {
					// Only the first match is removed, which is enough because episodeSave never
					// stores a duplicate.
					arrayList.remove(i);
					break;
				}
			}
		} else {
			// An empty list is left as it is and not written back.
			return;
		}
		StringUtils.setArrayListPreferences(context, StringUtils.SP_KEY_CAST_PID, arrayList);
	}

	public static void episodeAllDel(Context context) {
		ArrayList<Object> deleteArrayList = new ArrayList<Object>();
		// Clears the ids by writing an empty list under the same key.
		StringUtils.setArrayListPreferences(context, StringUtils.SP_KEY_CAST_PID, deleteArrayList);
	}

	public static boolean isExistEpisodePid(Context context, String pid) {
		// The result stays false for an empty list or when no entry matches.
		boolean rtnValue = false;

		ArrayList<Object> arrayList;
		arrayList = StringUtils.getArrayListPreferences(context, StringUtils.SP_KEY_CAST_PID);

		if (arrayList.size() > 0) {
			for (int i = 0; i < arrayList.size(); i++) {
				if (((String) arrayList.get(i)).equals(pid)) {
					rtnValue = true;
					break;
				}
			}
		}
		return rtnValue;
	}

}
