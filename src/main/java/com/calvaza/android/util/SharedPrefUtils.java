/*
 * Reads, writes and removes single string entries in a named private SharedPreferences file,
 * chosen by the pref argument such as PREF_MASTER. Each method opens the file fresh on every call,
 * and no state is held between calls. Writes take a KeyValue and are committed right away, so a
 * following getKeyValue sees the new value.
 */
package com.calvaza.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {
    public static String PREF_MASTER = "Master";
    public static String TRAVEL_ARTICLE = "TRAVELARTICLE";

    /**
     * key값을 기준으로 저장된데이터를 가져온다.
     */
    public static String getKeyValue(Context context, String pref,  String key) {
        return getKeyValue(context, pref, key, "");
    }

    /**
     * key값을 기준으로 저장된데이터를 가져온다.
     */
    public static String getKeyValue(Context context, String pref,  String key, String defaultValue) {
        // A null context falls back to Utils.getAppContext(), so callers without a context can
        // still reach the preferences.
        if( context == null) {
            context = Utils.getAppContext();
        }

        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        String strResult = prefs.getString(key, defaultValue);

        // A stored empty string counts as missing: a saved "" read with default "x" returns "x".
        if("".equals(strResult)) {
            strResult = defaultValue;
        }

        return strResult;
    }

    /**
     * 기록된 데이터를 삭제한다.
     */
    public static void clearKeyValue(Context context, String pref,  String key) {
        if( context == null) {
            context = Utils.getAppContext();
        }

        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        // commit() writes synchronously before returning, unlike apply().
        editor.commit();
    }

    /**
     * key에 대한 데이터를 저장한다.
     */
    public static void setKeyValue(Context context, String pref, KeyValue data) {
        if( context == null) {
            context = Utils.getAppContext();
        }

        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        // Any value already under data.key is replaced.
        editor.putString(data.key, data.value);
        editor.commit();
    }
}
