/*
 * Reads all installed applications from the PackageManager, wraps each as an
 * AppManagerApplicationInfo and sorts it into the user or system list by FLAG_SYSTEM. Items whose
 * package is in the given list start selected. Both lists are fields reused across calls and
 * cleared at the start of each load, and the result callback is called synchronously on the
 * caller's thread.
 */
package com.altetor.gglibrary.app.appmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppLoader implements AppLoader<AppManagerApplicationInfo> {

    private final ArrayList<AppManagerApplicationInfo> userApps;
    private final ArrayList<AppManagerApplicationInfo> systemApps;

    public InstalledAppLoader() {
        this.userApps = new ArrayList<>();
        this.systemApps = new ArrayList<>();
    }

    @Override
    public void load(Context context, ArrayList<String> selectedPackages, boolean isSystem, LoadResultCallback<AppManagerApplicationInfo> loadResultCallback) {
        List<ApplicationInfo> installedApps;
        PackageManager pm = context.getPackageManager();
        // Android N replaced the flag for including packages uninstalled with their data kept;
        // both branches ask for the same set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            installedApps = pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        else
            installedApps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        userApps.clear();
        systemApps.clear();

        if (installedApps != null) {
            for (ApplicationInfo applicationInfo : installedApps) {
                AppManagerApplicationInfo appInfo = new AppManagerApplicationInfo();
                appInfo.setApplicationInfo(applicationInfo);
                appInfo.setPackageName(applicationInfo.packageName);
                // selectedPackages must not be null; e.g. with [com.example.a] only that package's
                // item starts selected.
                appInfo.setSelected(selectedPackages.contains(applicationInfo.packageName));
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    if (!systemApps.contains(appInfo))
                        systemApps.add(appInfo);
                } else {
                    if (!userApps.contains(appInfo))
                        userApps.add(appInfo);
                }
            }
        }
        // Both lists are always passed, whatever isSystem is; the callback picks one.
        loadResultCallback.onLoaded(isSystem, userApps, systemApps);
    }
}
