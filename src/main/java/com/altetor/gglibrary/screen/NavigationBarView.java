/*
 * A transparent view that reads changes in its height as system bars hiding or showing.
 * onSizeChanged compares the change in height with the navigation-bar and status-bar resource
 * heights from ScreenUtils, and posts the matching event-bus message.
 */
package com.altetor.gglibrary.screen;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.LogUtils;

public class NavigationBarView extends View
{

    private final static String TAG = NavigationBarView.class.getSimpleName();

    public NavigationBarView(Context context)
    {
        super(context);
        init();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtils.d(TAG, "w-" + w + "  /h-" + h);
        // Growth equal to the navigation bar, or to both bars together, reports the navigation bar
        // as hidden. Because this branch is tested first, the combined case never reaches the
        // status-bar branch. For example, with bars of 126 and 63 px, going from 2000 to 2126
        // posts navigation-hidden, and going from 2126 to 2063 posts status-shown. Changes in
        // width are ignored, and on the first layout oldh is 0.
        if ((h - oldh == ScreenUtils.getNavigationBarHeight(getContext()))
                | (h - oldh == ScreenUtils.getNavigationBarHeight(getContext()) + ScreenUtils.getStatusBarHeightRaw(getContext())))
        {
            EventMessage.post("message_novigationbar_is_hiden_view_monotor");
            LogUtils.d(TAG, "导航栏隐藏了");
        } else if ((h - oldh == ScreenUtils.getStatusBarHeightRaw(getContext()))
                | (h - oldh == ScreenUtils.getNavigationBarHeight(getContext()) + ScreenUtils.getStatusBarHeightRaw(getContext())))
        {
            EventMessage.post("message_statusbar_is_hiden_view_monotor");
            LogUtils.d(TAG, "状态栏隐藏了");
        } else if (h - oldh == -ScreenUtils.getNavigationBarHeight(getContext()))
        {
            EventMessage.post("message_novigationbar_is_shown_view_monotor");
            LogUtils.d(TAG, "导航栏显示了");
        } else if (h - oldh == -ScreenUtils.getStatusBarHeightRaw(getContext()))
        {
            EventMessage.post("message_statusbar_is_shown_view_monotor");
            LogUtils.d(TAG, "状态栏显示了");
        }
    }

    private void init()
    {
        setBackgroundColor(Color.TRANSPARENT);
    }

}
