/*
 * Same shape as the other simple floating buttons: one lazily built shared instance, square sizing
 * from an explicit size or a fraction of the window width, and an icon added as a vertically
 * centred child.
 */
package com.altetor.xumijie.view.contracts;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.view.FloatButtonView;

public class ClipboardButton extends FloatButtonView implements FloatItem {
    public ClipboardButton(Context context) {
        super(context);

    }
    private static ClipboardButton instance;
    /**
     * Not synchronized; the instance keeps the context of the first caller, and every later call
     * gets that object.
     */
    public static ClipboardButton getInstance(Context context){
        if(instance == null){
            instance = new ClipboardButton(context);
        }
        return instance;
    }
    @Override
    public void setSize(int size, int rate) {
        // A nonzero size is used as is; zero gives window width / rate, e.g. 720 / 4 = 180 px on
        // both sides.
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
        // Calling this again stacks a second icon view over the first.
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
