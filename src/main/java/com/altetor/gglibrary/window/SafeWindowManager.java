/*
 * Wraps a platform `WindowManager`, fetched from the activity or application context held by
 * `ContextHolder`, and caches one wrapper per kind: "default", "application" or "accessibility".
 * Every delegating method checks that a window manager was obtained and that the API level
 * supports the call. Otherwise it does nothing, or returns null or false, instead of throwing.
 * `addView`, `removeView` and their variants first ask `WindowUtils.isViewAttached`, so adding an
 * attached view or removing a detached one is skipped. Exceptions from adding and removing are
 * caught and printed or logged, not rethrown.
 */
package com.altetor.gglibrary.window;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;

import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * 用安全的方式访问工作攻取特定的context
 */
public class SafeWindowManager implements WindowManager {

    private static final String TAG = SafeWindowManager.class.getSimpleName();
    private static String separator = "/";
    private static volatile SafeWindowManager defaultInstance;
    private static volatile SafeWindowManager applicationInstance;
    private static volatile SafeWindowManager accessibilityInstance;
    /**
     * Stays null when `ContextHolder` had no context at construction, or when the kind is unknown.
     * Every delegating method then becomes a no-op.
     */
    private WindowManager windowManager;
    /**
     * The context this wrapper was built from. `isStale` compares it by reference with
     * `ContextHolder`'s current activity context.
     */
    private Context context;

    /**
     * The "default" and "accessibility" branches are identical: both read the activity context. An
     * unrecognised kind leaves both fields null.
     */
    private SafeWindowManager(String kind) {

        if ("default".equals(kind)) {
            context = ContextHolder.getInstance().getActivityContext();
            if (context != null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
        }

        if ("accessibility".equals(kind)) {
            context = ContextHolder.getInstance().getActivityContext();
            if (context != null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
        }

        if ("application".equals(kind)) {
            Context context = ContextHolder.getInstance().getApplicationContext();
            if (context != null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
        }
    }

    /**
     * Same as `getInstance("default")`.
     */
    public static SafeWindowManager getDefaultInstance() {
        return getInstance(null);
    }

    /**
     * @param kind 获取的context类型,传null为default
     */
    public static SafeWindowManager getInstance(String kind) {

        // Double-checked locking per kind; the volatile fields keep other threads from seeing a
        // half-built instance. The default and accessibility instances are built again when
        // ContextHolder's context is no longer the one they were built with (none yet, or a
        // service that has since been replaced).
        if (kind == null) {
            kind = "default";
        }

        if ("default".equals(kind)) {
            if (isStale(defaultInstance, ContextHolder.getInstance().getActivityContext())) {
                synchronized (SafeWindowManager.class) {
                    if (isStale(defaultInstance, ContextHolder.getInstance().getActivityContext())) {
                        defaultInstance = new SafeWindowManager(kind);
                    }
                }
            }
        }

        // The application wrapper is built at most once and never rebuilt, even if `ContextHolder`
        // had no application context at that moment.
        if ("application".equals(kind)) {
            if (applicationInstance == null) {
                synchronized (SafeWindowManager.class) {
                    if (applicationInstance == null) {
                        applicationInstance = new SafeWindowManager(kind);
                    }
                }
            }
        }

        if ("accessibility".equals(kind)) {
            if (isStale(accessibilityInstance, ContextHolder.getInstance().getActivityContext())) {
                synchronized (SafeWindowManager.class) {
                    if (isStale(accessibilityInstance, ContextHolder.getInstance().getActivityContext())) {
                        accessibilityInstance = new SafeWindowManager(kind);
                    }
                }
            }
        }

        // Picks the cached wrapper for the requested kind.
        SafeWindowManager singleInstance = null;
        if ("default".equals(kind) && defaultInstance != null) {
            singleInstance = defaultInstance;
        }

        if ("application".equals(kind) && applicationInstance != null) {
            singleInstance = applicationInstance;
        }

        if ("accessibility".equals(kind) && accessibilityInstance != null) {
            singleInstance = accessibilityInstance;
        }
        // The constructor always yields an object, so this throws only for an unrecognised kind.
        // For example, `getInstance("dialog")` matches no branch and throws `NullPointerException`
        // with this message.
        Objects.requireNonNull(singleInstance, "WindowManagerX get singleInstance  is null!");

        return singleInstance;
    }

    @Override
    public void addCrossWindowBlurEnabledListener(@NonNull Executor executor, @NonNull Consumer<Boolean> consumer) {
        if (windowManager != null) {
            // Cross-window blur exists only from API 31. On older releases the listener is
            // silently not registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                windowManager.addCrossWindowBlurEnabledListener(executor, consumer);
            }
        }
    }

    @Override
    public void addCrossWindowBlurEnabledListener(@NonNull Consumer<Boolean> consumer) {
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                windowManager.addCrossWindowBlurEnabledListener(consumer);
            }
        }
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        // A view that is already attached, or null params, makes this a no-op. A failure inside
        // the platform call is printed, so the caller cannot tell whether the view was added.
        if (!isViewAttached(view)) {

            if (windowManager != null && layoutParams != null) {
                try {
                    windowManager.addView(view, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * @param handler 视图已添加时发送消息
     */
    public void addViewWithHandler(View view, ViewGroup.LayoutParams layoutParams, Handler handler) {
        addViewWithHandlers(view, layoutParams, null, handler);
    }

    /**
     * `success` gets message 0 right after the platform `addView` returns. `faild` gets message 0
     * only when the view was already attached on entry. If the add throws, or if the window
     * manager or params are null for a detached view, neither handler is told.
     */
    public void addViewWithHandlers(View view, ViewGroup.LayoutParams layoutParams, Handler success, Handler faild) {
        if (!isViewAttached(view)) {

            if (windowManager != null && layoutParams != null) {
                try {
                    windowManager.addView(view, layoutParams);
                    if (success != null) {
                        success.sendEmptyMessage(0);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

        }

        // Reached only when the first branch did not return, meaning the view was already attached
        // or the window manager or params were null.
        if (isViewAttached(view)) {

            if (windowManager != null && layoutParams != null && faild != null) {
                faild.sendEmptyMessage(0);
            }
        }

    }

    @Override
    public WindowMetrics getCurrentWindowMetrics() {
        if (windowManager != null) {
            // Window metrics exist only from API 30; below that this returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return windowManager.getCurrentWindowMetrics();
            }
        }
        return null;
    }

    @Override
    public Display getDefaultDisplay() {
        if (windowManager != null) {
            return windowManager.getDefaultDisplay();
        }
        return null;
    }

    @Override
    public WindowMetrics getMaximumWindowMetrics() {
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return windowManager.getMaximumWindowMetrics();
            }
        }
        return null;
    }

    @Override
    public boolean isCrossWindowBlurEnabled() {
        if (windowManager != null) {
            // Below API 31 this reports blur as disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return windowManager.isCrossWindowBlurEnabled();
            }
        }
        return false;
    }

    @Override
    public void removeCrossWindowBlurEnabledListener(@NonNull Consumer<Boolean> consumer) {
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                windowManager.removeCrossWindowBlurEnabledListener(consumer);
            }
        }
    }


    @Override
    public void removeView(View view) {
        // A view that is not attached is ignored, so removing the same view twice is harmless.
        if (isViewAttached(view)) {
            if (windowManager != null) {
                try {
                    windowManager.removeView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    @Override
    public void removeViewImmediate(View view) {
        // Unlike the other add and remove paths, failures here go to `LogUtils` at debug level
        // instead of being printed.
        if (isViewAttached(view)) {
            if (windowManager != null) {
                try {
                    windowManager.removeViewImmediate(view);
                } catch (Exception e) {
                    LogUtils.debug(TAG, LogUtils.getStackTrace(e));
                }
            }
        }

    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
        if (isViewAttached(view)) {
            if (windowManager != null) {
                if (layoutParams != null) {
                    // No try/catch here, so exceptions from the platform update reach the caller.
                    windowManager.updateViewLayout(view, layoutParams);
                }
            }
        }

    }

    /**
     * A wrapper counts as stale when missing, or when its context is not the same object as the
     * current one. For example, if a wrapper was built while the activity context was null and
     * `ContextHolder` now returns a context, the references differ, so the wrapper is rebuilt.
     * While both are null it is kept.
     */
    private static boolean isStale(SafeWindowManager instance, Context current) {
        return instance == null || instance.context != current;
    }

    @Override
    public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
        if (windowManager != null) {
            windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
        }
    }

    @Override
    public android.graphics.Region getCurrentImeTouchRegion() {
        if (windowManager != null) {
            return windowManager.getCurrentImeTouchRegion();
        }
        return null;
    }

    /**
     * Routes through `WindowUtils` so that this class and other callers use the same attachment
     * test.
     */
    private static boolean isViewAttached(View view) {
        return WindowUtils.isViewAttached(view);
    }
}
