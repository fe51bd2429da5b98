package com.altetor.gglibrary.permission;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.altetor.gglibrary.system.LogUtils;

import java.lang.reflect.Method;

/**
 * Auto start (start at boot) is an OEM setting with no platform API: MIUI keeps it as app op
 * 10008, other systems only have their own settings screens.
 */
public class AutoStartPermissionUtil {
    private static final String TAG = "AutoStartPermissionUtil";
    private static final int MIUI_OP_AUTO_START = 10008;

    /**
     * OEM auto-start screens, tried in order.
     */
    private static final ComponentName[] AUTO_START_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    };

    /**
     * On MIUI, whether app op 10008 allows packageName (this app when null). Elsewhere auto start
     * is not restricted beyond RECEIVE_BOOT_COMPLETED, so that permission decides.
     */
    public static boolean checkAutoStartEnable(Context context, String packageName) {
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
                Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                return (int) checkOp.invoke(appOps, MIUI_OP_AUTO_START, uid, packageName) == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                LogUtils.error(TAG, LogUtils.getStackTrace(e));
            }
        }
        return PermissionUtil.checkPermissionIsGranted(context, PermissionPrompt.RECEIVE_BOOT_COMPLETED);
    }

    /**
     * Opens the first OEM auto-start screen this device has, else the app's details screen.
     */
    public static void goToAutoStartSetting(Context context) {
        for (ComponentName screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                context.startActivity(intent);
                return;
            }
        }
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(details);
    }
}
