/*
 * Static window helpers. They provide the attachment test used by `SafeWindowManager`, one shared
 * `AlertDialog` that is shown and dismissed only in landscape and set up as an input-transparent
 * overlay, and system-bar hiding and showing. They also provide setters that give a window or its
 * layout params the application or overlay type.
 */
package com.altetor.gglibrary.window;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import androidx.appcompat.app.AlertDialog;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.altetor.gglibrary.DialogThemes;
import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;

public class WindowUtils {

    private static final String TAG = "WindowUtils";
    /**
     * Created on the first `setupDialog` call with that call's context and reused afterwards.
     * Later contexts only reach the orientation check.
     */
    private static AlertDialog dialog;

    /**
     * From API 29 this checks the process's list of root window views, so only a view that is
     * itself a window root counts as attached. Older releases accept any view attached to a
     * window.
     */
    public static boolean isViewAttached(View view) {
        if (view == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return WindowInspector.getGlobalWindowViews().contains(view);
        } else {
            return view.isAttachedToWindow();
        }
    }

    /**
     * Runs on every `showDialog`, so the window settings are reapplied each time. Re-adding the
     * same flags has no further effect.
     */
    private static void setupDialog(Context context) {

        Window window = null;

        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, DialogThemes.dialogTheme);
            builder.setMessage("gone");
            dialog = builder.create();
            dialog.setCancelable(true);
        }

        window = dialog.getWindow();

        if (window != null) {
            // Zero dim leaves the content behind the dialog undarkened. The not-focusable and
            // not-touchable flags let input pass through to the windows below.
            window.setDimAmount(0);
            window.setGravity(Gravity.START | Gravity.TOP);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            hideSystemBars(window.getDecorView());
            setOverlayWindowType(window);
        }
    }

    public static void showDialog(Context context) {
        // Outside landscape nothing is created or shown.
        if (ScreenUtils.getOrientation(context) != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        setupDialog(context);

        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

    }

    public static void dismissDialog(Context context) {
        // Outside landscape this returns early. A dialog shown in landscape stays showing if
        // `dismissDialog` is called after rotating to portrait.
        if (ScreenUtils.getOrientation(context) != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Hides both bars and lets a swipe bring them back temporarily. A null view, or one without an
     * insets controller, is ignored.
     */
    public static void hideSystemBars(View view) {
        if (view != null) {
            WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(view);

            if (windowInsetsController != null) {
                windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
                windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
                windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Only shows the bars; the swipe behavior set by `hideSystemBars` is left as it was.
     */
    public static void showSystemBars(View view) {
        if (view != null) {
            WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(view);

            if (windowInsetsController != null) {
                windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
                windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());
            }
        }
    }

    /**
     * The context check is only logged; the window always gets the plain application type.
     */
    public static void setDialogWindowType(Window window) {
        if (window == null) {
            return;
        }

        Context context = window.getContext();
        LogUtils.debug(TAG, "context instanceof BaseActivity is " + (context instanceof BaseActivity));

        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    /**
     * Uses the same API-level split as `OverlayParams`, applied to an existing window. The context
     * check is only logged.
     */
    public static void setOverlayWindowType(Window window) {
        if (window == null) {
            return;
        }

        Context context = window.getContext();
        LogUtils.debug(TAG, "context instanceof BaseActivity is " + (context instanceof BaseActivity));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        } else {
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        }
    }

    /**
     * Same split as `setOverlayWindowType`, but for layout params, such as those passed later to
     * `SafeWindowManager.addView`.
     */
    public static void setOverlayLayoutType(WindowManager.LayoutParams layoutParams) {
        if (layoutParams == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            layoutParams.type = (WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        } else {
            layoutParams.type = (WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        }
    }
}
