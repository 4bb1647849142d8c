/*
 * Keeps the recently viewed cast list as one Java-serialized file on disk. Each change (save,
 * remove, clear) reloads the whole list, edits it in memory and rewrites the whole file, so no
 * copy is kept between calls. The file location is worked out again on every load and save: a
 * "freecast_one" folder on external storage when it is mounted, otherwise the app cache directory.
 * loadData never returns null, because any read failure gives an empty list. The newest entry sits
 * at index 0 and the list is trimmed to MAX_SIZE entries.
 */
package com.free.cast.listen.one.object.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.LastViewCastArrayList;
import com.elrotec.android.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 사용자가 최근 본 캐스트 목록을 파일로 저장/로드
 */
public class LastViewCastArrayListUtil {
    /**
     * Upper bound on stored entries; maxControl drops every index from MAX_SIZE upward, which are
     * the oldest entries because new ones are inserted at index 0.
     */
    private static int MAX_SIZE = 10000;
    /**
     * Both dir and filePath are overwritten by every initDirectoryAndFilePath call and only hold
     * the last computed location.
     */
    private static File dir;
    private static String filePath;

    /**
     * 데이터 로드
     */
    public static LastViewCastArrayList loadData(Context context) {
        LastViewCastArrayList arrayList = null;
        ObjectInputStream in = null;
        boolean isSuccess = false;
        try {
            in = SavedListInputStream.open(initDirectoryAndFilePath(context), LastViewCastArrayList.class, CastObject.class);
            arrayList = (LastViewCastArrayList) in.readObject();
            isSuccess = true;
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // A missing file on first run, corrupt data or a failed cast all end here and are
            // replaced by an empty list, so callers never get null.
            if (!isSuccess || arrayList == null) {
                arrayList = new LastViewCastArrayList();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }
        // Trimming on load as well means an over-long file is cut back before use; for example,
        // 10003 stored entries come back as 10000.
        maxControl(arrayList);
        LogUtil.d("최근 본 캐스 가져온 사이즈 : " + arrayList.size());
        return arrayList;
    }

    /**
     * Moves the cast to the front: the first entry with the same trimmed id is removed, the cast
     * is inserted at 0, the list is trimmed and the whole file is rewritten. Example: saving A
     * into [B, A, C] gives [A, B, C].
     */
    public static void saveData(Context context, CastObject castObject) {
        LastViewCastArrayList arrayList = loadData(context);
        for (int i = 0; i < arrayList.size(); i++) {
            // Both ids are trimmed, so "12 " and "12" count as the same cast; the break means only
            // the first match is removed.
            if (arrayList.get(i).getCastId().trim().equals(castObject.getCastId().trim())) {
                LogUtil.d("캐스트  중복되는 ID 삭제 :" + i);
                arrayList.remove(i);
                break;
            }
        }
        arrayList.add(0, castObject);
        maxControl(arrayList);
        save(context, arrayList);
    }

    /**
     * Removes only the first entry whose trimmed id equals castId; if nothing matches, the
     * unchanged list is still written back.
     */
    public static void removeData(Context context, String castId) {
        LastViewCastArrayList arrayList = loadData(context);

        LogUtil.d("삭제하려고 가지고 온 사이즈 : " + arrayList.size() + "삭제할 ID = " + castId);
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getCastId().trim().equals(castId.trim())) {
                LogUtil.d("해당 아이디 삭제 :" + i);
                arrayList.remove(i);
                break;
            }
        }
        LogUtil.d("삭제 후 사이즈 : " + arrayList.size());
        save(context, arrayList);
    }

    /**
     * Writes an empty list rather than deleting the file, so later loads read zero entries.
     */
    public static void removeDataAll(Context context) {
        LastViewCastArrayList arrayList = loadData(context);
        arrayList.clear();
        save(context, arrayList);
    }

    /**
     * 데이터 저장
     */
    public static void save(Context context, LastViewCastArrayList arrayList) {
        LogUtil.d("최종 파일에 저장되는 사이즈 : " + arrayList.size());
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(initDirectoryAndFilePath(context));
            out = new ObjectOutputStream(fos);
            out.writeObject(arrayList);
            out.flush();
        } catch (Exception e) {
            Toast.makeText(context, "책갈피 저장에 실패하였습니다.", Toast.LENGTH_LONG).show();
            LogUtil.d("------------- " + e.toString());
        } finally {
            // Closing the ObjectOutputStream also closes the FileOutputStream it wraps; fos is
            // closed on its own only when the ObjectOutputStream constructor failed.
            if (out != null) {
                try {
                    out.close();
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
     * ARRAYLIST 개수가 MAX_SIZE 를 넘지 않게
     */
    private static void maxControl(LastViewCastArrayList arrayList) {
        // Walks backwards so that each removal does not shift indices still to be visited; with
        // 10003 entries, indices 10002, 10001 and 10000 are removed. For an empty list lastIndex
        // is -1 and the loop does not run.
        int lastIndex = arrayList.size() - 1;
        for (int i = lastIndex; i > MAX_SIZE - 1; i--) {
            arrayList.remove(i);
        }
    }

    private static String initDirectoryAndFilePath(Context context) {
        // The folder depends on the mount state at call time, so a list saved under one state is
        // not seen when the other location is used.
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory(), "freecast_one");
        } else {
            dir = context.getCacheDir();
        }

        LogUtil.d("dir.exists() = " + dir.exists());
        // The mkdirs result is only logged; if the folder can't be created, opening the stream
        // afterwards throws, and the caller's catch handles it.
        if (!dir.exists()) {
            boolean isMkDir = dir.mkdirs();
            LogUtil.d("isMkDir = " + isMkDir);
        }
        filePath = dir + "/" + "lastViewCast.data";
        LogUtil.d("filePath = " + filePath);
        return filePath;
    }
}
