/*
 * Puts methods marked with AndroidPermission behind an explanatory prompt. handlePermission reads
 * the annotation from the intercepted method, field or constructor and picks an activity or
 * service context. It returns early when the permission, the accessibility service or auto start
 * is already in place; otherwise it shows a prompt whose single button runs the held join point.
 * The static initializer builds one instance, which aspectOf hands out. promptDialog is shared
 * state that blocks a second prompt while one is showing.
 */
package com.altetor.gglibrary.permission;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import c.a.a.a.c_2;

import com.altetor.gglibrary.ResIds;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.AccessibilityUtils;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.WindowUtils;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.ConstructorSignature;
import org.aspectj.lang.reflect.FieldSignature;
import org.aspectj.lang.reflect.MethodSignature;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class PermissionAspect {
    private static final String TAG = "PermissionAspect";
    /**
     * The current c_2 instance, or null once its button has been clicked. It is checked with
     * isShowing so that only one prompt is up at a time.
     */
    private c_2 promptDialog;

    // Empty pointcut method of the aspect.
    public void getPermission() {
    }

    /**
     * Runs the guarded body. Anything it throws, errors included, is logged and swallowed, so
     * callers of the intercepted method never see it.
     */
    private void joinPointProceed(ProceedingJoinPoint joinPoint) {
        try {
            joinPoint.proceed();
        } catch (Throwable e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    /**
     * Both PermissionPrompt maps must hold an entry for perssionName: a missing key makes get
     * return null, which fails when unboxed for getString. Returning while a prompt is showing
     * drops this request, so its body never runs.
     */
    private void setPromptDialog(Context context, String perssionName, ProceedingJoinPoint joinPoint) {

        HashMap<String, Integer> contentTextMap = PermissionPrompt.getPromptHashMap();
        HashMap<String, Integer> buttonTextMap = PermissionPrompt.getButtonHashMap();
        if (contentTextMap == null) {
            LogUtils.debug("PermisionAspect", "contentTextMap  is null");
            return;
        }
        if (buttonTextMap == null) {
            LogUtils.debug("PermisionAspect", "buttonTextMap is null");
            return;
        }
        if (promptDialog != null && promptDialog.isShowing()) {
            return;
        }
        // The listener passed to y, alongside the button text, dismisses the instance and clears
        // promptDialog, and only then runs the join point.
        promptDialog = new c_2(context)
                .v(0)
                .r(true)
                .u(context.getString(contentTextMap.get(perssionName)))
                .A(context.getString(ResIds.permissionDialogTitle))
                .y(context.getString(buttonTextMap.get(perssionName)), new c_2.c_3() {
                    @Override
                    public void onClick(c_2 dialog) {
                        dialog.dismiss();
                        promptDialog = null;
                        joinPointProceed(joinPoint);
                    }
                });
        Window window = promptDialog.getWindow();
        if (window != null) {
            window.setTitle(c_2.class.getSimpleName());
            // A service context cannot host an ordinary application window, so an
            // AccessibilityService gets the overlay window type from WindowUtils. Every other
            // context uses TYPE_APPLICATION.
            if (context instanceof AccessibilityService) {
                LogUtils.debug("PermisionAspect", "context is AccessibilityService");
                WindowUtils.setOverlayWindowType(window);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            }
        }
        promptDialog.show();
        EventMessage.moveWindowToTop(window);
    }

    /**
     * Each signature kind is checked for a non-null member that carries AndroidPermission. An
     * unannotated member or any other signature kind returns without running the body. The body
     * runs only through the prompt's button, so an empty permission string, a missing context or a
     * permission already in place also ends the call with the body not run.
     */
    public void handlePermission(ProceedingJoinPoint joinPoint) {
        LogUtils.debug("PermisionAspect", "is run");
        Signature signature = joinPoint.getSignature();
        AndroidPermission androidPermission;
        if (signature instanceof MethodSignature) {
            MethodSignature methodSignature = (MethodSignature) signature;
            Method method = methodSignature.getMethod();
            if (method != null) {
                if (method.isAnnotationPresent(AndroidPermission.class)) {
                    androidPermission = method.getAnnotation(AndroidPermission.class);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (signature instanceof FieldSignature) {
            FieldSignature fieldSignature = (FieldSignature) signature;
            Field field = fieldSignature.getField();
            if (field != null) {
                if (field.isAnnotationPresent(AndroidPermission.class)) {
                    androidPermission = field.getAnnotation(AndroidPermission.class);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (signature instanceof ConstructorSignature) {
            ConstructorSignature constructorSignature = (ConstructorSignature) signature;
            Constructor constructor = constructorSignature.getConstructor();
            if (constructor != null) {
                if (constructor.isAnnotationPresent(AndroidPermission.class)) {
                    androidPermission = (AndroidPermission) constructor.getAnnotation(AndroidPermission.class);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
        if (androidPermission == null) {
            joinPointProceed(joinPoint);
        } else {
            String permission = androidPermission.permission();
            if (permission.isEmpty()) {
                LogUtils.debug("PermisionAspect", "permission isEmpty");
                return;
            }
            // The activity context is preferred and the service context is the fallback; whichever
            // is chosen decides the window type in setPromptDialog.
            Context context = ContextHolder.getInstance().getActivityContext();
            if (context == null) {
                context = ContextHolder.getInstance().getServiceContext();
                if (context == null) {
                    LogUtils.debug("PermisionAspect", "context  is null");
                    return;
                }
            }
            LogUtils.debug("PermisionAspect", "double kill");

            //AccessibilityService
            if (permission.equals(PermissionPrompt.ACCESSIBILITY_SERVICE_ENABLE)) {
                if (AccessibilityUtils.isAppServiceEnabled(context)) {
                    return;
                }
            }

            //AutoStartPermission
            if (permission.equals(PermissionPrompt.AUTO_START_BOOT)) {
                if (AutoStartPermissionUtil.checkAutoStartEnable(context, null)) {
                    return;
                }
            }

            // For every other name, the permission counts as in place only if the manifest
            // requests it and the grant flag is set.
            boolean result = PermissionUtil.checkPermissionIsGranted(context, permission);
            if (result) {
                return;
            }
            setPromptDialog(context, permission, joinPoint);
            LogUtils.debug("PermisionAspect", "ultra kill");
        }
    }

    /**
     * Holds whatever the static initializer threw, so aspectOf can report it as the cause.
     */
    private static Throwable initFailureCause;
    public static PermissionAspect singletonInstance;
    static {
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }
    private static void postClinit() {
        singletonInstance = new PermissionAspect();
    }
    /**
     * Throws NoAspectBoundException with that cause if the singleton could not be built. Each
     * guarded method in PermissionUtil calls this first.
     */
    public static PermissionAspect aspectOf() {
        if (singletonInstance == null) {
            throw new NoAspectBoundException("com.altetor.gglibrary.permission.PermissionAspect", initFailureCause);
        }
        return singletonInstance;
    }
    public static boolean hasAspect() {
        return singletonInstance != null;
    }
    public PermissionAspect() {
    }
}
