package com.altetor.xumijie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altetor.xumijie.service.accessibility.BangAccessibilityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Shared by the tests: the accessibility service started as the system starts it, and the app's process exits caught. */
public final class TestSupport {

    /** Thrown in place of ending the JVM when the app calls System.exit or Runtime.exit. */
    public static final class ExitTrapped extends SecurityException {
        public final int status;

        ExitTrapped(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    private TestSupport() {
    }

    /** From now on System.exit / Runtime.exit throw {@link ExitTrapped}; undo with {@link #releaseExit()}. */
    @SuppressWarnings("removal")
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    /** The services the last {@link #connectService()} started; destroyed at the next one, as in a new process. */
    private static final List<ServiceController<? extends Service>> started = new ArrayList<>();

    /**
     * Creates the accessibility service and connects it, as the system does once the user enables it;
     * then, as the system does, creates and starts each service it asked to start. External storage is
     * mounted, as on a device, so the app's files go to Robolectric's folders and not to the host's /sdcard.
     */
    public static BangAccessibilityService connectService() throws Exception {
        destroyStartedServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int before = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();
        BangAccessibilityService service = Robolectric.buildService(BangAccessibilityService.class).create().get();
        Method connected = BangAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (Intent intent : new ArrayList<>(intents.subList(before, intents.size()))) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            started.add(Robolectric.buildService(type, intent).create().startCommand(0, started.size() + 1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** An accessibility event of the given type from the given app's screen, with a source node as the system sends it. */
    public static AccessibilityEvent event(int type, String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setClassName(className);
        AccessibilityNodeInfo source = AccessibilityNodeInfo.obtain();
        source.setPackageName(packageName);
        source.setClassName("android.widget.FrameLayout");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        return event;
    }

    /** Destroys the services the last {@link #connectService()} started, so none of them handles a later test's events. */
    public static void destroyStartedServices() {
        for (ServiceController<? extends Service> controller : started) {
            controller.destroy();
        }
        started.clear();
    }

    /**
     * Forgets a permission prompt that an earlier test left open. PermissionAspect is a process-wide
     * singleton that holds one prompt and drops new requests while it shows, and a dialog of a
     * finished test still counts as showing.
     */
    public static void forgetPermissionPrompt() throws Exception {
        java.lang.reflect.Field prompt = com.altetor.gglibrary.permission.PermissionAspect.class.getDeclaredField("promptDialog");
        prompt.setAccessible(true);
        prompt.set(com.altetor.gglibrary.permission.PermissionAspect.aspectOf(), null);
    }

    /** Classes that keep their one instance in a static field of their own type, made once per process. */
    private static final Class<?>[] SINGLETONS = {com.altetor.xumijie.view.GridePan.class,
            com.altetor.xumijie.view.contracts.MainControlButton.class, com.altetor.xumijie.view.contracts.FloatButton.class,
            com.altetor.xumijie.view.contracts.FloatingStarView.class, com.altetor.xumijie.view.contracts.AccessibilityButton.class,
            com.altetor.xumijie.view.contracts.ClipboardButton.class, com.altetor.xumijie.view.contracts.NotificationButton.class,
            com.altetor.xumijie.view.contracts.ShortcutButton.class, com.altetor.xumijie.view.contracts.ScreenToolButton.class,
            com.altetor.xumijie.view.contracts.SettingButton.class, com.altetor.xumijie.view.contracts.TranslatorButton.class,
            com.altetor.xumijie.view.contracts.ToolButton.class,
            com.altetor.xumijie.view.activitywindow.CurrentActivityWindow.class,
            com.altetor.xumijie.view.activitywindow.FloatingIcon.class, com.altetor.xumijie.overlay.FluentRectView.class,
            com.altetor.clipboardapp.view.ClipEditText.class, com.altetor.gglibrary.system.ClipboardHelper.class,
            org.greenrobot.eventbus.EventBus.class};

    /**
     * The process-wide state as a new process has it (Robolectric keeps statics and threads from test to
     * test): no clipboard monitor running, none of the singletons above made yet, ContextHolder holding only
     * the application (no activity or service of an earlier test), and no permission prompt open.
     */
    public static void freshProcess() throws Exception {
        stopMonitorThreads();
        for (Class<?> type : SINGLETONS) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(modifiers)
                        && !java.lang.reflect.Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(com.altetor.gglibrary.system.ContextHolder.class, "instance",
                new com.altetor.gglibrary.system.ContextHolder(RuntimeEnvironment.getApplication()));
        forgetPermissionPrompt();
    }

    /** Ends the logcat processes that clipboard monitor threads started, and so the threads. */
    public static void stopMonitorThreads() throws InterruptedException {
        ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("logcat"))
                .forEach(p -> {
                    p.descendants().forEach(ProcessHandle::destroy);
                    p.destroy();
                });
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(com.altetor.utilapp.logger.ClipboardMonitorThread.class.getSimpleName())) {
                thread.join(5000);
            }
        }
    }

    /** Marks a permission of the manifest as granted, as the system does (at install, or through adb). */
    public static void grant(String permission) {
        android.content.pm.PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.requestedPermissionsFlags[java.util.Arrays.asList(info.requestedPermissions).indexOf(permission)]
                |= android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED;
    }

    /**
     * What another app shows on the screen, as a full-screen window: red left of x = split, blue right of it.
     * It draws its picture with drawBitmap, the one call that leaves pixels under LEGACY graphics.
     */
    public static void showRedBlueScreen(android.content.Context context, int width, int height, int split) {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLUE);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < split; x++) {
                picture.setPixel(x, y, android.graphics.Color.RED);
            }
        }
        android.view.View screen = new android.view.View(context) {
            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                canvas.drawBitmap(picture, 0, 0, null);
            }
        };
        context.getSystemService(android.view.WindowManager.class).addView(screen, new android.view.WindowManager.LayoutParams(
                -1, -1, android.view.WindowManager.LayoutParams.TYPE_APPLICATION, 0, android.graphics.PixelFormat.OPAQUE));
    }
}
