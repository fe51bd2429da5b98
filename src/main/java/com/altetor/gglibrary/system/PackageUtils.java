package com.altetor.gglibrary.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.altetor.gglibrary.file.FileUtil;

/**
 * 包管理工具类
 */
@SuppressWarnings("unused")
public class PackageUtils {

    private static final String TAG = "PackageUtils";

    /**
     * Returns null when the package is not installed; the error is logged.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            icon = packageInfo.applicationInfo.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
        return icon;
    }

    /**
     * Returns an empty map when the package is not installed. Values pass through String.valueOf,
     * so a null field is stored as "null".
     */
    public static HashMap<String, String> getAppInfo(Context context, String packageName) {
        HashMap<String, String> appInfo = new HashMap<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appInfo.put("app_packagename", packageName);
            appInfo.put("app_label", String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager)));
            appInfo.put("app_version", String.valueOf(packageInfo.versionName));
            appInfo.put("app_size", getAppSize(context, packageName));
            // ApplicationInfo.minSdkVersion exists only from API 24. Earlier versions read it from
            // the APK manifest, and if that fails the "app_min_sdk" key is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appInfo.put("app_min_sdk", String.valueOf(packageInfo.applicationInfo.minSdkVersion));
            } else {
                try {
                    int minSdkVersion = PackageUtils.getMinSdkVersion(context, packageName);
                    appInfo.put("app_min_sdk", String.valueOf(minSdkVersion));
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException | IOException | XmlPullParserException e) {
                    LogUtils.error(TAG, LogUtils.getStackTrace(e));
                }
            }
            appInfo.put("app_target_sdk", String.valueOf(packageInfo.applicationInfo.targetSdkVersion));
            appInfo.put("app_install_time", TimeUtils.formatTime(packageInfo.firstInstallTime));
            appInfo.put("app_uid", String.valueOf(packageInfo.applicationInfo.uid));
            appInfo.put("app_support_abi", String.valueOf(packageInfo.applicationInfo.nativeLibraryDir));
            appInfo.put("app_permission", String.valueOf(packageInfo.applicationInfo.permission));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
        return appInfo;
    }

    /**
     * Measures only the base APK file at publicSourceDir. Returns "none" when the package is not
     * found, and File.length() gives 0 for a missing file.
     */
    public static String getAppSize(Context context, String packageName) {
        String totalSizeString = "none";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
            long totalSize = apkFile.length();
            totalSizeString = FileUtil.formatSize(totalSize);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
        return totalSizeString;
    }

    /**
     * Reads minSdkVersion from the installed APK's binary manifest. addAssetPath is reached by
     * reflection because it is not public API, and its returned cookie selects that APK for
     * openXmlResourceParser.
     */
    public static int getMinSdkVersion(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
        AssetManager assetManager = (AssetManager) Class.forName("android.content.res.AssetManager").newInstance();
        int cookie = (int) assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, apkFile.getAbsolutePath());
        XmlResourceParser parser = assetManager.openXmlResourceParser(cookie, "AndroidManifest.xml");
        // Returns the first minSdkVersion found on a uses-sdk tag, or -1 when there is none. The
        // attribute is matched by resource id because compiled manifests identify attributes that
        // way.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("uses-sdk")) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeNameResource(i) == android.R.attr.minSdkVersion) {
                        return parser.getAttributeIntValue(i, -1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows launching from a non-Activity context. The two branches cover
     * every API level, since FROYO is 8 and GINGERBREAD is 9.
     */
    public static void openAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            final String APP_PKG_NAME = "com.android.settings.ApplicationPkgName";
            final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
            final String APP_DETAILS_CLASS_NAME = "com.android.setting.InstalledAppDetails";
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(APP_PKG_NAME, packageName);
        }
        context.startActivity(intent);
    }

    /**
     * Returns false for a null or unknown package. Otherwise it tests the FLAG_SYSTEM bit.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        boolean isSysApp = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            if (packageName != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    isSysApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return isSysApp;
    }

    /**
     * Starts clazz in a new task, finishes the activity if it is an AppCompatActivity, then ends
     * the process with status 0. Nothing after a call to this runs.
     */
    public static void restartApp(Context activity, Class clazz) {
        Intent intent = new Intent(activity, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    /**
     * Only opens the system uninstall prompt; the user must confirm.
     */
    public static void uninstallApp(Context context, String packageName) {
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(packageUri);
        context.startActivity(intent);
    }
}
