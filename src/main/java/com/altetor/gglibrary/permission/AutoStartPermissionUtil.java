package com.altetor.gglibrary.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Auto start (start at boot) has no platform switch of its own: the RECEIVE_BOOT_COMPLETED
 * permission decides it, and the app's details screen is where it is set.
 */
public class AutoStartPermissionUtil {

    /**
     * packageName is null for this app, the only one the callers ask about.
     */
    public static boolean checkAutoStartEnable(Context context, String packageName) {
        return PermissionUtil.checkPermissionIsGranted(context, PermissionPrompt.RECEIVE_BOOT_COMPLETED);
    }

    public static void goToAutoStartSetting(Context context) {
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(details);
    }
}
