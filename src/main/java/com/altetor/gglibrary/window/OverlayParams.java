/*
 * Builds layout params for a wrap-content overlay window with a transparent format, anchored at
 * the top-left corner. The window type is picked by API level.
 */
package com.altetor.gglibrary.window;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

public class OverlayParams {

    public static WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A transparent pixel format lets areas the view does not draw show the windows beneath.
        params.format = PixelFormat.TRANSPARENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With START|TOP gravity, the params' x and y offsets count from the top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        // No flags are set, so the overlay is neither not-focusable nor not-touchable.
        params.flags = 0;
        params.setTitle("mofang");
        // From API 22 the accessibility overlay type is used; older releases fall back to the
        // system overlay type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        return params;
    }
}
