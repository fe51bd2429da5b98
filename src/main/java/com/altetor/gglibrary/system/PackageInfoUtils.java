/*
 * Looks up an installed package's label and versionName through PackageManager. Each method starts
 * from the ResIds.fallbackText string and keeps it when the package is not found. That failure is
 * reported through LogUtils.e, so the user also sees it as a toast.
 */
package com.altetor.gglibrary.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.altetor.gglibrary.ResIds;

public class PackageInfoUtils {

    private static final String TAG = "PackageInfoUtils";
    public static String getAppName(Context context,String pkgName){
        String name = context.getString(ResIds.fallbackText);
        PackageManager pm = null;
        PackageInfo packageinfo = null;
        try {
            pm = context.getPackageManager();
            packageinfo = pm.getPackageInfo(pkgName, 0);
            // loadLabel returns a CharSequence, and String.valueOf turns it into plain text.
            name = String.valueOf(packageinfo.applicationInfo.loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG,LogUtils.getStackTrace(e));
        }
        return name;
    }

    public static String getVersionName(Context context,String pkgName){
        String versionName = context.getString(ResIds.fallbackText);
        try
        {
            versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            LogUtils.e(TAG, LogUtils.getStackTrace(e));
        }
        return versionName;
    }
}
