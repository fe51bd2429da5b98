/*
 * Stores and reads single values in one private SharedPreferences file. The typed getter or setter
 * is chosen from the runtime class of the value passed in.
 */
package com.altetor.gglibrary.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceUtils
{
    public static final String  PREFERENCE_NAME = "appdev_util_preference";

    /**
     * The default decides which type is read. A Boolean default calls getBoolean and returns a
     * Boolean that the caller must cast. A null or unsupported default, such as a Double, returns
     * the String "null" instead. Reading a key that was stored under a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public static Object get(Context context, String key, Object object)
    {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (object instanceof Boolean)
            return preference.getBoolean(key, (Boolean) object);
        if (object instanceof Long)
            return preference.getLong(key, (Long) object);
        if (object instanceof String)
            return preference.getString(key, (String) object);
        if (object instanceof Integer)
            return preference.getInt(key, (Integer) object);
        if (object instanceof Float)
            return preference.getFloat(key, (Float) object);
        if (object instanceof Set)
            return preference.getStringSet(key, (Set<String>) object);
        return "null";
    }

    public static void put(Context context, String key, Object object)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean)
            editor.putBoolean(key, (Boolean) object);
        if (object instanceof Long)
            editor.putLong(key, (Long) object);
        if (object instanceof String)
            editor.putString(key, (String) object);
        if (object instanceof Integer)
            editor.putInt(key, (Integer) object);
        if (object instanceof Float)
            editor.putFloat(key, (Float) object);
        if (object instanceof Set)
            editor.putStringSet(key, (Set<String>) object);
        // apply updates memory at once and writes to disk asynchronously. For a null or
        // unsupported value no setter runs, so apply writes nothing new.
        editor.apply();
    }

}
