package com.altetor.xumijie.view.floatButton.floattoolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.view.DragGridView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
SubBarGridView extends DragGridView
Add callback of action to parent's main-pan hide and close.
 */
public class SubBarGridView extends DragGridView {
    /**
     * Attaching registers this view on the event bus, so a hide or close message can only dismiss
     * it while it is on screen.
     */
    public SubBarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Dismiss view
     */
    private void dismiss() {
        // When the grid sits inside a bar layout, the bar leaves the panel that holds it, or, as a
        // window of its own, the window manager. Otherwise the grid itself is removed.
        if (getParent() != null) {
            if (getParent() instanceof View) {
                View parentView = (View) getParent();
                if (parentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) parentView.getParent()).removeView(parentView);
                } else {
                    SafeWindowManager.getDefaultInstance().removeViewImmediate(parentView);
                }
            } else {
                SafeWindowManager.getDefaultInstance().removeViewImmediate(this);
            }
        } else {
            SafeWindowManager.getDefaultInstance().removeViewImmediate(this);
        }
    }


    /**
     * Registering here and unregistering on detach means the bus never holds a detached grid.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventMessage.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventMessage.unregister(this);
    }

    /**
     * Hide and close messages have the same effect here: both remove the bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage msg) {
        if ("hide_main_Pan".equals(msg.getMessage())) {
            dismiss();
        }
        if ("close_main_Pan".equals(msg.getMessage())) {
            dismiss();
        }
    }
}
