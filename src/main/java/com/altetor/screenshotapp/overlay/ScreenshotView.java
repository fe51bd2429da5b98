/*
 * Base overlay image view whose crop returns null and whose applyLayout only requests a redraw,
 * leaving cropping and layout to a subclass; setOnResultListener just stores the listener in a
 * public field.
 */
package com.altetor.screenshotapp.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

public class ScreenshotView extends AppCompatImageView {
    public CutMarker resultListener;

    public ScreenshotView(Context context) {
        super(context);
    }

    public Bitmap crop(Bitmap bitmap) {
        return null;
    }

    public void applyLayout(WindowManager.LayoutParams params) {
        invalidate();
    }

    public void setOnResultListener(CutMarker listener) {
        this.resultListener = listener;
    }
}
