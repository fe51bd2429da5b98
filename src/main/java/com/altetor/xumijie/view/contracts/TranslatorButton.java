package com.altetor.xumijie.view.contracts;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.view.FloatButtonView;

/**
 * Floating icon with a lazily created shared instance. The first context passed is kept and later
 * ones are ignored.
 */
public class TranslatorButton extends FloatButtonView implements FloatItem {
    
    private static TranslatorButton instance;

    public TranslatorButton(Context context) {
        super(context);
    }

    public static TranslatorButton getInstance(Context context) {
        if(instance == null) {
            instance = new TranslatorButton(context);
        }
        return instance;
    }

    @Override
    public void setSize(int p, int d) {
        ViewGroup.LayoutParams layoutParams;
        if(p == 0) {
            p = ScreenUtils.getWindowWidth(getContext()) / d;
        }
        layoutParams = new ViewGroup.LayoutParams(
                p,
                p
        );
        setLayoutParams(layoutParams);
    }

    @Override
    public ViewParent getParentj() {
        return getParent();
    }

    @Override
    public void setImageResource(int resId) {
        AppCompatImageView view = new AppCompatImageView(this.getContext());
        view.setImageResource(resId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(view, params);
    }

    @Override
    public void setTransitionNamej(String transitionName) {
        this.setTransitionName(transitionName);
    }
}
