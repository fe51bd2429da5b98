/*
 * Receives both user and system lists from a loader, with isSystem telling which one was asked
 * for.
 */
package com.altetor.gglibrary.app.appmanager;

import java.util.ArrayList;

public interface LoadResultCallback<T> {
    void onLoaded(boolean isSystem, ArrayList<T> userApps, ArrayList<T> systemApps);
}
