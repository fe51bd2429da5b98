/*
 * Floating button held as one shared instance and shown while CurrentActivityWindow is hidden; a
 * click hides it and shows the window again. The FloatItem methods forward to the matching View
 * calls.
 */
package com.altetor.xumijie.view.activitywindow;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.view.FloatButtonView;
import com.altetor.xumijie.view.contracts.FloatItem;

public class FloatingIcon extends FloatButtonView implements FloatItem  {

    public FloatingIcon(Context context) {
        super(context);
    }

    private static FloatingIcon instance;
    public static FloatingIcon getInstance(Context context) {
        if (instance == null) {
            instance = new FloatingIcon(context);
        }
        return instance;
    }

    @Override
    public void setSize(int s, int l) {
        // A zero size means a fraction of the window width, e.g. 1080 / 9 = 120 px; l of zero then
        // throws ArithmeticException. The result is square.
        if (s == 0) {
            s = ScreenUtils.getWindowWidth(getContext()) / l;
        }
        setLayoutParams(new ViewGroup.LayoutParams(s, s));
    }

    @Override
    public ViewParent getParentj() {
        return getParent();
    }

    @Override
    public boolean performClick() {
        // Hides itself first, then shows the shared window, then runs the base click handling.
        hide();
        CurrentActivityWindow.getInstance(getContext()).show();
        return super.performClick();
    }

    @Override
    public void setImageResource(int resId) {
        // Each call adds a new vertically centered image child rather than replacing one, so two
        // calls stack two images.
        AppCompatImageView imageView = new AppCompatImageView(getContext());
        imageView.setImageResource(resId);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(imageView, layoutParams5);
    }

    @Override
    public void setTransitionNamej(String str) {
        setTransitionName(str);
    }
}
