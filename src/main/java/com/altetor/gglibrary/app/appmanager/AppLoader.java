/*
 * Loads items, marking those whose package is in the given names, and reports both user and system
 * lists to the callback, with isSystem telling which one the caller asked for.
 */
package com.altetor.gglibrary.app.appmanager;

import android.content.Context;

import java.util.ArrayList;

public interface AppLoader<T> {

    void load(Context context, ArrayList<String> packageNames, boolean isSystem, LoadResultCallback<T> loadResultCallback);
}
