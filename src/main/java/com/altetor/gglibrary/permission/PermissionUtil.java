/*
 * Permission lookups for this package, plus three actions guarded by PermissionAspect. Each
 * annotated public method builds a JoinPoint from its static part, wraps it in a closure and
 * passes it to handlePermission, which may show a prompt. The matching body method runs only when
 * that closure proceeds. preClinit must fill the three static parts before any of those methods
 * runs, and the static block at the top ensures this.
 */
package com.altetor.gglibrary.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    private static final String PERMISSION_DETAILS_FRAGMENT_FLAG = "Permission_Details_FRAGMENT_FLAG";
    public static final String FLAG_KEY = "FLAG_KEY";
    public static final String WRITE_SCURE_SETTINGS_FLAG = "WRITE_SCURE_SETTINGS_FLAG";
    public static final String READ_LOGS_FLAG = "READ_LOGS_FLAG";

    static {
        // This block sits above the other static initializers, so TAG is still null while
        // preClinit runs and must not be used there. The static part fields declared later have no
        // initializer, so the values set here are kept.
        preClinit();
    }

    private static final String TAG = PermissionUtil.class.getSimpleName();

    // Static join point descriptors of the woven permission methods.
    private static void preClinit() {
        // Every call reuses these three static parts. Each one names its method and declaring
        // class, which must match the methods below for the join point to describe the right
        // member.
        Factory factory = new Factory("PermissionUtil.java", PermissionUtil.class);
        writeSecureSettingsJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "getWriteSecureSettingsPermission", "com.altetor.gglibrary.permission.PermissionUtil",
                        "", "", "", "void"), 83);
        bootCompletedJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "getBootCompletedPermission", "com.altetor.gglibrary.permission.PermissionUtil", "", "",
                        "", "void"), 102);
        readLogsJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "getReadLogsPermission", "com.altetor.gglibrary.permission.PermissionUtil", "", "", "",
                        "void"), 113);
    }

    /**
     * Returns true only if the named permission is among those this package's manifest requests
     * and its flag has the granted bit set. A name the package does not request yields false, and
     * so does a failed package lookup, which is logged. Each granted permission visited before a
     * match is logged.
     */
    public static boolean checkPermissionIsGranted(Context context, String permissions) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    LogUtils.debug(TAG, "Granted Permission:" + packageInfo.requestedPermissions[i]);
                    if (packageInfo.requestedPermissions[i].equals(permissions)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
        return false;
    }

    /**
     * Same scan as checkPermissionIsGranted, but it collects every granted entry in manifest
     * order. An empty list means nothing is granted or the package lookup failed.
     */
    public static List<String> getAllGrantedPermission(Context context) {
        List<String> permissions = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    permissions.add(packageInfo.requestedPermissions[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
        return permissions;
    }


    /**
     * Prompts about auto start unless AutoStartPermissionUtil already reports it enabled;
     * bootCompletedBody runs only from the prompt's button.
     */
    @AndroidPermission(permission = PermissionPrompt.AUTO_START_BOOT)
    @Keep
    public static void getBootCompletedPermission() {
        // Makes a fresh JoinPoint for each call, with null this and target because the method is
        // static.
        JoinPoint joinPoint = Factory.makeJP(bootCompletedJoinPoint, null, null);
        PermissionAspect.aspectOf().handlePermission(new PermissionUtil$BootCompletedClosure(new Object[]{joinPoint}).linkClosureAndJoinPoint(65536));
    }

    private static JoinPoint.StaticPart bootCompletedJoinPoint;

    /**
     * Uses the application context from ContextHolder, not the context the prompt was shown in.
     */
    static final void bootCompletedBody(JoinPoint joinPoint) {
        Context context = ContextHolder.getInstance().getApplicationContext();
        AutoStartPermissionUtil.goToAutoStartSetting(context);
    }

    /**
     * The prompt shows the details button text from PermissionPrompt.
     */
    @AndroidPermission(permission = PermissionPrompt.READ_LOGS)
    @Keep
    public static void getReadLogsPermission() {
        JoinPoint joinPoint = Factory.makeJP(readLogsJoinPoint, null, null);
        PermissionAspect.aspectOf().handlePermission(new PermissionUtil$ReadLogsClosure(new Object[]{joinPoint}).linkClosureAndJoinPoint(65536));
    }

    private static JoinPoint.StaticPart readLogsJoinPoint;

    /**
     * Opens the activity named by explicit package and class, carrying a bundle under
     * PERMISSION_DETAILS_FRAGMENT_FLAG whose FLAG_KEY is READ_LOGS_FLAG. FLAG_ACTIVITY_NEW_TASK is
     * required because an application context has no task of its own. The event is posted even
     * when no context is available.
     */
    static final void readLogsBody(JoinPoint joinPoint) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString(FLAG_KEY, READ_LOGS_FLAG);
        intent.putExtra(PERMISSION_DETAILS_FRAGMENT_FLAG, bundle);
        intent.setClassName("com.altetor.xumijie", "com.altetor.xumijie.activity.MainActivity");
        Context context = ContextHolder.getInstance().getApplicationContext();
        if (context != null) {
            context.startActivity(intent);
        }
        EventMessage.post("message-close-clipboard-dialog");
    }

    /**
     * Like getReadLogsPermission, its prompt shows the details button text.
     */
    @AndroidPermission(permission = PermissionPrompt.WRITE_SECURE_SETTINGS)
    @Keep
    public static void getWriteSecureSettingsPermission() {
        JoinPoint joinPoint = Factory.makeJP(writeSecureSettingsJoinPoint, null, null);
        PermissionAspect.aspectOf().handlePermission(new PermissionUtil$WriteSecureSettingsClosure(new Object[]{joinPoint}).linkClosureAndJoinPoint(65536));
    }

    private static JoinPoint.StaticPart writeSecureSettingsJoinPoint;

    /**
     * Same launch as readLogsBody but with WRITE_SCURE_SETTINGS_FLAG, and no event is posted
     * afterwards.
     */
    static final void writeSecureSettingsBody(JoinPoint joinPoint) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString(FLAG_KEY, WRITE_SCURE_SETTINGS_FLAG);
        intent.putExtra(PERMISSION_DETAILS_FRAGMENT_FLAG, bundle);
        intent.setClassName("com.altetor.xumijie", "com.altetor.xumijie.activity.MainActivity");
        Context context = ContextHolder.getInstance().getApplicationContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }
}
