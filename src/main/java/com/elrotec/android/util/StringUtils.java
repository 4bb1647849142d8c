/*
 * String helpers plus typed access to one private SharedPreferences file, whose keys are declared
 * at the end. GcmIntentService keeps its episode notification count there as a decimal string.
 */
package com.elrotec.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 문자열 관련 라이브러리.
 */
public class StringUtils {
	/**
	 * Returns def for null or unparsable input, e.g. ("12", 0) gives 12 and ("x", 5) gives 5.
	 */
	public static int parseInt(final String str,
        int def)
    {
        int ret=def;
        if(str!=null) try {
            ret = Integer.parseInt(str);
        }
        catch(NumberFormatException ignore) { }
        return ret;
    }
	
	/**
	 * Lengths are byte counts in the platform default charset, and the tail's bytes count against
	 * maxSize. A null str comes back null. A string whose length equals maxSize is still cut.
	 */
	public static String truncateNicely(String str, int maxSize, String tail)
    {
        String ret = str;

        if (ret != null) {
            int ml=realLength(str);

            if (ml < maxSize) {
                return ret;
            }

            String tmp = tail;

            if (tmp == null) {
                tmp = "";
            }

            int cut = realLength(tmp);

            // 꼬리 문자열이 최대 길이보다 길면 빈 문자열
            if (cut > maxSize) {
                return "";
            }

            int sz = 0;
            int n = 0;

            // Estimates how many characters fit by counting 1 when the char's high byte is zero
            // and 2 otherwise. For "abcdef", maxSize 5 and tail "..", the budget is 3, so n stops
            // at 3 and the result is "abc..".
            for (n = 0; n < (maxSize - cut) && sz < (maxSize - cut) && n < str.length(); n++) {
                char ch = str.charAt(n);

                if ((ch & 0xff00) == 0) {
                    sz++;
                } else {
                    sz += 2;
                }
            }

            // Backs off while the real byte length still exceeds the budget, e.g. when a character
            // takes more bytes than estimated.
            while(realLength(str.substring(0, n)) > (maxSize - cut)) {
                n--;
            }

            str = str.substring(0, n);

            ret = str + tmp;
        }

        return ret;
    }
	
	private static int realLength(String ss) {
        return ss.getBytes().length;
    }
	
	public static String makeHttpUrl(String url) {
		if(url.startsWith("http://") == false && url.startsWith("https://") == false) {
			url = "http://"+url;
		}
		return url;
	}
	/**
	 * 시간을 가져온다.
	 * @param str 00:00:00
	 */
	public static long getTimeMillis(String str) {
		long ms = 0;
		// Each field is weighted by 60 to the power of its distance from the right. "01:02:03"
		// gives 3 + 2*60 + 1*3600 = 3723 seconds, or 3723000 ms; a non-numeric field throws
		// NumberFormatException.
		String[] s = str.split(":");
		int j = s.length-1;
		for(int i= j; i>-1; i--) { 
			ms += (Integer.parseInt(s[i])*(1 * Math.pow(60, j-i)))*1000;
		}
		return ms;
	}
	
	/**
	 * 시간 문자열을 만든다.
	 */
	public static String getTimeFormatString(long millis) {
		// 3723000 ms gives "01:02:03"; the hour part is dropped under one hour, so 125000 ms gives
		// "02:05".
		long lSec = millis/1000;
		long lMin = (lSec/60);
		int nSec = (int)(lSec%60);
		int nMin = (int)(lMin%60);
		int nHour = (int)(lMin/60);
		String strHour = (nHour != 0)?String.format("%02d:", nHour):"";
		return strHour+String.format("%02d:", nMin)+String.format("%02d", nSec);
	}
	
	/**
	 * 특문 제거
	 */
	public static String getClearSpecialCharacter(String originalStr) {
		String changeStr = originalStr;
		try {
			String match = "[^\uac00-\ud7a3xfe0-9a-zA-Z\\s]"; 
			// Each character outside the allowed class becomes a space, then the ends are trimmed.
			// On failure the original string is returned.
			changeStr = originalStr.replaceAll(match, " ").trim();
		}catch(Throwable e) {
			LogUtil.e(e);
		}
		return changeStr;
	}
	
	public static String getClearDoubleSpace(String originalStr) {
		// Collapses runs of whitespace to one space without trimming.
		return originalStr.replaceAll("\\s+"," ");
	}
	
	public final static String PREFERENCES_NAME = "freeCastListen";
	
	public static void setAppPreferences(Context context, String key, String value) {
		SharedPreferences.Editor prefEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		prefEditor.putString(key, value);
		// commit() writes synchronously; its success result is not checked.
		prefEditor.commit();
	}
	public static String getAppPreferences(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Returns "" for a missing key, which callers test with TextUtils.isEmpty.
		return pref.getString(key, "");
	}
	
	public static void setArrayListPreferences(Context c, String key, ArrayList<Object> arg) {
		SharedPreferences.Editor prefEditor = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
     
        try {
			// If serializing fails, the key is left as it was, but commit still runs.
			prefEditor.putString(key, ObjectSerializer.serialize(arg));
		} catch (IOException e) {
			e.printStackTrace();
		}
        prefEditor.commit();
 
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> getArrayListPreferences(Context c, String key) {
		ArrayList<Object> returnValue = null;
		SharedPreferences pref = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
         
        try {
			// A missing key deserializes the serialized empty list, giving an empty list; any
			// failure returns null.
			returnValue = (ArrayList<Object>)ObjectSerializer.deserialize(pref.getString(key, ObjectSerializer.serialize(new ArrayList<Object>())));
		} catch (IOException e) {
			 e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return returnValue;
	}
	
	public final static String SP_KEY_CAST_PID = "SharedPreferences_key_Cast_Pid"; 
	public final static String SP_KEY_CAST_PID_INIT = "SharedPreferences_key_Cast_Pid_Init";
	public final static String SP_KEY_EPISODE_NOTIFICATION_CNT = "SharedPreferences_key_Episode_Notification_cnt";
}
