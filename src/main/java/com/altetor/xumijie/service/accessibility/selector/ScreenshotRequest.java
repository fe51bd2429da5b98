/*
 * Carries one capture job from NodeSelector to ServiceIntermediator: the selector, the node's
 * screen bounds, its label and its package name. When perform runs, it registers a
 * ScreenshotHandler for this request as the shot callback, so the bitmap given to that callback is
 * cropped to these bounds.
 */
package com.altetor.xumijie.service.accessibility.selector;

import android.graphics.Rect;

import com.altetor.screenshotapp.Fragment.ServiceIntermediator;
import com.altetor.screenshotapp.capture.Action;

class ScreenshotRequest implements Action {

    final NodeSelector nodeSelector;
    final Rect rect;
    final String label;
    final String packageName;


    ScreenshotRequest(NodeSelector nodeSelector, Rect rect, String label, String packageName) {
        this.nodeSelector = nodeSelector;
        this.rect = rect;
        this.label = label;
        this.packageName = packageName;
    }

    @Override
    public void perform() {
        ScreenshotHandler callback = new ScreenshotHandler(ScreenshotRequest.this);
        ServiceIntermediator.getInstance().setShotCallback(callback);
    }
}
