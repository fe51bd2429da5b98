/*
 * Process-wide holder for one WindowManager.LayoutParams value, reached through a static instance
 * created when the class loads; the params stay null until setParams runs.
 */
package com.altetor.screenshotapp.capture;

import android.view.WindowManager;

public class LayoutHolder {
    private static LayoutHolder instance = new LayoutHolder();
    public static LayoutHolder getInstance() {
        return instance;
    }

    private WindowManager.LayoutParams params;

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }
}
