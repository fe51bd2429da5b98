/*
 * Vibrates the device once for ms milliseconds when PermissionUtil reports that the VIBRATE
 * permission is granted; otherwise it silently does nothing.
 */
package com.altetor.gglibrary.system;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.altetor.gglibrary.permission.PermissionUtil;

public class VibrateUtils
{

    public static void vibrate(Context context, long ms)
    {
        if (PermissionUtil.checkPermissionIsGranted(context, Manifest.permission.VIBRATE))
        {
            Vibrator vibrator;
            // From Android S the default vibrator comes from VibratorManager; earlier versions use
            // the deprecated VIBRATOR_SERVICE lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) vibrator = ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
            else vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // From Android O a one-shot VibrationEffect at the default amplitude is used; older
            // versions call the deprecated vibrate(long).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(ms);
        }
    }

}
