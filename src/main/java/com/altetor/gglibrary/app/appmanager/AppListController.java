/*
 * Bridges a loader and a list callback: loadApps runs an InstalledAppLoader with itself as the
 * result callback, and onLoaded passes only the user or the system list, as chosen by isSystem, to
 * the listener.
 */
package com.altetor.gglibrary.app.appmanager;

import android.content.Context;

import java.util.ArrayList;

public class AppListController implements LoadResultCallback<AppManagerApplicationInfo> {

    private AppLoader<AppManagerApplicationInfo> loader;
    private AppListCallback<AppManagerApplicationInfo> listener;

    public AppListController(AppListCallback<AppManagerApplicationInfo> listener) {
        this.listener = listener;
        this.loader = new InstalledAppLoader();
    }

    @Override
    public void onLoaded(boolean isSystem, ArrayList<AppManagerApplicationInfo> userApps, ArrayList<AppManagerApplicationInfo> systemApps) {
        // The lists passed on are the loader's own fields, cleared and refilled on each load, so a
        // listener holding one sees it change on the next load.
        if (isSystem) {
            listener.onItemsLoaded(systemApps);
        } else {
            listener.onItemsLoaded(userApps);
        }
    }

    public void loadApps(Context context, ArrayList<String> selectedPackages, boolean isSystem) {
        loader.load(context, selectedPackages, isSystem, this);
    }
}
