/*
 * A floating button kept as one shared instance that meets the FloatItem contract. getParentj and
 * setTransitionNamej pass straight to the standard view calls. setSize turns a size or a fraction
 * of the screen width into a square layout. setImageResource adds the icon as a child view.
 */
package com.altetor.xumijie.view.contracts;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.view.FloatButtonView;

public class AccessibilityButton extends FloatButtonView implements FloatItem {
    public AccessibilityButton(Context context) {
        super(context);

    }
    private static AccessibilityButton instance;
    /**
     * Lazily creates the shared button from the first context given; later calls return that same
     * object whatever context they pass.
     */
    public static AccessibilityButton getInstance(Context context){
        if(instance == null){
            instance = new AccessibilityButton(context);
        }
        return instance;
    } 

    @Override
    public void setSize(int size, int rate) {
        // Zero means window width divided by rate, e.g. 1080 / 5 = 216 px per side; a rate of 0
        // then throws ArithmeticException.
        int actualSize = 0;
        if (size == 0) {
            actualSize = ScreenUtils.getWindowWidth(getContext()) / rate;
        } else {
            actualSize = size;
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(actualSize, actualSize);
        this.setLayoutParams(params);
    }

    @Override
    public ViewParent getParentj() {
       return getParent();
    }

    @Override
    public void setImageResource(int resource) {
        // Each call adds one more wrap-content icon view instead of replacing an earlier one.
        AppCompatImageView  iconView = new AppCompatImageView(getContext());
        iconView.setImageResource(resource);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(iconView, params);
        
    }

    @Override
    public void setTransitionNamej(String s) {
        setTransitionName(s);
    }
}
