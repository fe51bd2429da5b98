/*
 * Backs a settings screen that keeps an accessibility service enabled, shows or removes a floating
 * control button according to a saved startup way, lets the user crop an image for that button,
 * and gates a switch on secure-settings and autostart permissions. Most entry points first call
 * openAccessibilityService when the service is off; that call goes through PermissionAspect, which
 * may resume into runAccessibilityOpener. That method launches the system accessibility settings
 * through the launcher given to initAccessibilityOpener. When the user returns, the callback from
 * registerActivityResult posts a handler message. The floatingButton field is shared by the
 * startup-way methods, and runChanged does the showing and removing.
 */
package com.altetor.xumijie.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.altetor.gglibrary.bitmap.BitmapUtils;
import com.altetor.gglibrary.imagepick.ImagePicker;
import com.altetor.gglibrary.imagepicker.cropper.CropImage;
import com.altetor.gglibrary.imagepicker.cropper.CropImageView;
import com.altetor.gglibrary.permission.AndroidPermission;
import com.altetor.gglibrary.permission.AutoStartPermissionUtil;
import com.altetor.gglibrary.permission.PermissionAspect;
import com.altetor.gglibrary.permission.PermissionUtil;
import com.altetor.gglibrary.system.AccessibilityUtils;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.contracts.MainControlButton;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;

/**
 * 控制设置
 */

public class FragmentSettings {

    /**
     * Built once in the static initializer; every join point made in openAccessibilityService
     * refers to this description.
     */
    private static JoinPoint.StaticPart openAccessibilityServicePart;
    private static final String TAG;
    /**
     * Holds the button last returned by showFloatingButton, so runChanged can later remove it;
     * each show request replaces it with the new result, which may be null.
     */
    private MainControlButton floatingButton; // 悬浮球
    /**
     * Stays null until initAccessibilityOpener runs; until then runAccessibilityOpener does
     * nothing.
     */
    private AccessibilityOpener accessibilityOpener;

    static {
        // Runs before TAG is assigned, so the static part exists before any instance can call
        // openAccessibilityService.
        preClinit();
        TAG = FragmentSettings.class.getSimpleName();
    }

    // Join point describing openAccessibilityService for the permission aspect
    private static void preClinit() {
        Factory factory = new Factory("FragmentSettings.java", FragmentSettings.class);
        openAccessibilityServicePart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "openAccessibilityService", "com.altetor.xumijie.Fragment.FragmentSettings", "", "", "",
                        "void"), 110);
    }

    /**
     * Builds the button from the activity context held by ContextHolder, not from the passed
     * context; the passed context is only null-checked and ways is only logged.
     */
    private MainControlButton showFloatingButton(Context context, String ways) {
        Context activityContext = ContextHolder.getInstance().getActivityContext();
        if (activityContext == null) {
            LogUtils.debug(TAG, "AccessibilityService Context Is Null!");
            return null;
        }

        if (context == null) {
            LogUtils.debug(TAG, "MainFragment Context Is Null!");
            return null;
        }

        LogUtils.debug(TAG, "showFloatingButton:ways" + ways);
        return MainControlButton.getInstance2(activityContext);
    }

    /**
     * Target of AccessibilityClosure.run; the join point is ignored, and nothing happens when no
     * opener was set.
     */
    static final void runAccessibilityOpener(FragmentSettings settings, JoinPoint joinPoint) {
        AccessibilityOpener opener = settings.accessibilityOpener;
        if (opener != null) {
            opener.open();
        }
    }

    /**
     * Under AndroidX rules this must be called while the fragment is being created. After the user
     * returns from the launched screen, the callback checks the accessibility service again and
     * posts message 34 after 1000 ms if it is enabled, or 17 after 2000 ms if not.
     */
    protected ActivityResultLauncher<Intent> registerActivityResult(Fragment fragment, Handler mainHandle) {
        return fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        int resultCode = result.getResultCode();
                        LogUtils.debug(TAG, "registerForActivityResult" + resultCode);
                        // Nothing is posted when fragment.getContext() returns null or no handler was
                        // passed in.
                        if (fragment.getContext() != null && mainHandle != null) {
                            // The service is identified as package/.relativeClassName, and the
                            // same string is checked in every method here.
                            if (AccessibilityUtils.isServiceEnabled(fragment.getContext(), "com.altetor.xumijie/.service.accessibility.BangAccessibilityService")) {
                                LogUtils.debug(TAG, "registerForActivityResult_isEnable");
                                mainHandle.sendEmptyMessageDelayed(34, 1000);
                            } else {
                                LogUtils.debug(TAG, "registerForActivityResult_notEnable");
                                mainHandle.sendEmptyMessageDelayed(17, 2000);
                            }
                        }
                    }
                });
    }

    // The call is routed through PermissionAspect, which then runs runAccessibilityOpener
    @AndroidPermission(permission = "android.permission.ACCESSIBILITY_SERVICE_ENABLE")
    @Keep
    public void openAccessibilityService() {
        // The instance is passed as both this and target, and args must keep the order settings
        // then join point, because AccessibilityClosure reads state[0] and state[1].
        JoinPoint joinPoint = Factory.makeJP(openAccessibilityServicePart, this, this);
        PermissionAspect aspect = PermissionAspect.aspectOf();
        Object[] args = {this, joinPoint};
        // The aspect receives the linked closure and decides whether the closure's run, and so the
        // opener, is reached.
        aspect.handlePermission(new AccessibilityClosure(args).linkClosureAndJoinPoint(69648));
    }


    /**
     * Reads the saved startup way, falling back to the noneSelectWays string, and applies it
     * unless it equals the first array entry. For example, a saved value equal to entry 1 shows a
     * fixed button.
     */
    protected void checkStartUpWays(Context mContext) {
        if (!AccessibilityUtils.isServiceEnabled(mContext, "com.altetor.xumijie/.service.accessibility.BangAccessibilityService")) {
            openAccessibilityService();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String listPreference_value = sharedPreferences.getString(mContext.getString(R.string.mainStartUpWaysKey), mContext.getString(R.string.noneSelectWays));
        String[] main_start_ways_values = mContext.getResources().getStringArray(R.array.mainStartWays_value);
        // Any exception from indexing the array or from runChanged is logged instead of
        // propagating.
        try {

            if (!main_start_ways_values[0].equals(listPreference_value)) {
                runChanged(mContext, listPreference_value);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * The crop is locked to an oval, square 600x600 output (5:5 is 1:1). On success the image is
     * saved and the movable button is reapplied.
     */
    protected void pickImage(Fragment fragment, ImagePicker imagePicker) {
        imagePicker.setTitle("选择图片");
        imagePicker.setCropEnabled(true);
        imagePicker.start(fragment, new ImagePicker.Callback() {
            @Override
            //设置裁剪参数
            public void onCropStarted(CropImage.ActivityBuilder cropImage) {
                cropImage.setCropAdjustable(false)  //关闭裁剪框 调整
                        .setCropShape(CropImageView.CropShape.OVAL)//按钮形状
                        .setOutputSize(600, 600)//设置输出分辨率
                        .setAspectRatio(5, 5); //设置比例
            }

            @Override
            public void onCropSuccess(Uri uri) {
                LogUtils.debug(TAG, "path:" + uri.getPath());
                Bitmap bitmap = BitmapUtils.loadBitmap(fragment.getContext(), uri);
                if (bitmap != null && fragment.getContext() != null) {
                    Bitmap drawable = BitmapUtils.processBitmap(bitmap);
                    // The image goes to an image folder under the app's external files directory,
                    // as floatButtonDrawable.png.
                    String filePath = fragment.getContext().getExternalFilesDir(null).getPath() + "/image/";
                    File path = new File(filePath);
                    if (!path.exists() || !path.isDirectory()) {
                        // A failed mkdirs is only logged, and the save below is still attempted.
                        if (!path.mkdirs()) {
                            LogUtils.error(TAG, "创建" + filePath + "失败");
                        }
                    }
                    LogUtils.debug(TAG, "filePath :" + filePath);
                    //保存的方法
                    BitmapUtils.saveBitmap(filePath + "floatButtonDrawable.png", drawable);
                    // Reapplies the button so it can pick up the saved image, but
                    // restoreStartUpWay does this only when the saved way is the third entry.
                    restoreStartUpWay(fragment.getContext());
                }
            }

            @Override
            public void onImageSelected(Uri uri) {
                LogUtils.debug(TAG, "path:" + uri.getPath());
            }
        });
    }

    /**
     * Matches value against array entries in order. Entries 0 and 3 remove the button, 1 shows a
     * non-movable one, 2 a movable one, and an unmatched value does nothing. The array needs four
     * entries when value matches none of the first three.
     */
    protected void runChanged(Context context, String value) {
        String[] main_start_ways_values = context.getResources().getStringArray(R.array.mainStartWays_value);

        LogUtils.debug(TAG, "runChanged_value:" + value);

        if (main_start_ways_values[0].equals(value)) {
            if (floatingButton != null) {
                floatingButton.removeFromWindow();
            }
        } else if (main_start_ways_values[1].equals(value)) {
            floatingButton = showFloatingButton(context, main_start_ways_values[1]);
            if (floatingButton != null) {
                floatingButton.setCanMove(false);
                floatingButton.applyStartWay(main_start_ways_values[1]);
            }
        } else if (main_start_ways_values[2].equals(value)) {
            LogUtils.debug(TAG, "runChanged_value2:" + main_start_ways_values[2]);
            floatingButton = showFloatingButton(context, main_start_ways_values[2]);
            if (floatingButton != null) {
                floatingButton.setCanMove(true);
                floatingButton.applyStartWay(main_start_ways_values[2]);
            }
        } else if (main_start_ways_values[3].equals(value)) {
            if (floatingButton != null) {
                floatingButton.removeFromWindow();
            }
        }
    }

    /**
     * Unlike checkStartUpWays, this reapplies only when the saved way is entry 2, the movable
     * button.
     */
    public void restoreStartUpWay(Context mContext) {
        if (!AccessibilityUtils.isServiceEnabled(mContext, "com.altetor.xumijie/.service.accessibility.BangAccessibilityService")) {
            openAccessibilityService();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String listPreference_value = sharedPreferences.getString(mContext.getString(R.string.mainStartUpWaysKey), mContext.getString(R.string.noneSelectWays));
        String[] main_start_ways_values = mContext.getResources().getStringArray(R.array.mainStartWays_value);
        try {
            if (listPreference_value.equals(main_start_ways_values[2])) {
                runChanged(mContext, listPreference_value);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Pass the launcher returned by registerActivityResult, so the settings screen's result
     * reaches that callback.
     */
    protected void initAccessibilityOpener(Fragment fragment, ActivityResultLauncher<Intent> launcher) {
        accessibilityOpener = new AccessibilityOpener() {
            @Override
            public void open() {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                launcher.launch(intent);
            }
        };
    }

    /**
     * Sets the summary to the wayState text followed by the new value, then applies the value
     * through runChanged with no filtering, so entry 0 also removes the button here.
     */
    protected void onMainStartWaysChanged(Context context, ListPreference mainStartWaysKeyPreference, SharedPreferences sharedPreferences, String key) {
        if (!AccessibilityUtils.isServiceEnabled(context, "com.altetor.xumijie/.service.accessibility.BangAccessibilityService")) {
            openAccessibilityService();
        }
        LogUtils.debug(TAG, "setMainStartWaysKeyPreferenceChanged");
        String listPreference_value = sharedPreferences.getString(key, context.getString(R.string.noneSelectWays));
        mainStartWaysKeyPreference.setSummary(context.getString(R.string.wayState) + listPreference_value);
        runChanged(context, listPreference_value);
    }

    /**
     * Acts only when the switch was turned on. If WRITE_SECURE_SETTINGS is missing, it requests it
     * and unchecks the switch. Otherwise, if autostart is disabled, it requests the boot
     * permission and unchecks. The switch stays on only when both checks pass.
     */
    protected void onSwitchPreferenceChanged(Context context, SwitchPreference switchPreference, SharedPreferences sharedPreferences, String key) {
        boolean isChecked = sharedPreferences.getBoolean(key, false);
        if (!isChecked) {
            return;
        }
        if (!PermissionUtil.checkPermissionIsGranted(context, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            PermissionUtil.getWriteSecureSettingsPermission();
            switchPreference.setChecked(false);
        } else {
            if (!AutoStartPermissionUtil.checkAutoStartEnable(context, null)) {
                PermissionUtil.getBootCompletedPermission();
                switchPreference.setChecked(false);
            }
        }
    }

    /**
     * Lets the launcher captured in initAccessibilityOpener be invoked later from the static
     * runAccessibilityOpener.
     */
    private interface AccessibilityOpener {
        void open();
    }
}
