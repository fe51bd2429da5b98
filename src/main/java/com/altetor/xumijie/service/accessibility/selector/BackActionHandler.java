/*
 * Closes the flow after the segment dialog: it is set as that dialog's close listener, and
 * executing it performs the global Back action through the accessibility service that owns the
 * NodeSelector.
 */
package com.altetor.xumijie.service.accessibility.selector;

import android.accessibilityservice.AccessibilityService;

import com.altetor.extractoruiapp.ActionCallback;

class BackActionHandler implements ActionCallback {

    final ScreenshotHandler handler;
    BackActionHandler(ScreenshotHandler handler) {
        this.handler = handler;
    }

    @Override
    public void execute() {
        // The selector's context must be the AccessibilityService itself, reached through handler,
        // request and selector; GLOBAL_ACTION_BACK works like pressing the system Back button.
        AccessibilityService service = (AccessibilityService) handler.request.nodeSelector.context;
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }
}
