/*
 * Static access to one private SharedPreferences file that holds boolean flags. init must run
 * before any read or write; until then getBoolean returns false and putBoolean does nothing. Keys
 * are name parts joined with "-".
 */
package com.altetor.xumijie.android.accessibility.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public class PrefsHelper {
    /**
     * Shared by all callers; a later init call replaces the file in use.
     */
    private static SharedPreferences prefs;
    public static void init(Context context, String prefsName){
        prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key){
        return prefs!=null?prefs.getBoolean(key,false):false;
    }

    /**
     * For example, buildKey("svc", "boot") joins the two parts with "-" and returns "svc-boot".
     */
    public static String buildKey(String packageName,String settingName){
        return join("-",packageName,settingName);
    }

    /**
     * Joins the elements with the given delimiter.
     * @param delimiter
     * @param elements
     * @return
     */
    public static String join(CharSequence delimiter,
                              CharSequence... elements) {
        Objects.requireNonNull(delimiter);
        Objects.requireNonNull(elements);
        DelimitedJoiner joiner = new DelimitedJoiner(delimiter);
        for (CharSequence cs: elements) {
            joiner.add(cs);
        }
        return joiner.toString();
    }

    public static void putBoolean(String key,boolean value){
        if (prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key,value);
            // apply updates the in-memory values at once and writes them to disk asynchronously.
            editor.apply();
        }
    }
}
