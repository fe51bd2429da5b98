/*
 * Receives the full screenshot for one ScreenshotRequest and crops it to the chosen node's screen
 * bounds. It then recycles the original and shows the segment dialog with the crop, label and
 * package name. The dialog's close listener is a BackActionHandler, so closing it sends the global
 * Back action.
 */
package com.altetor.xumijie.service.accessibility.selector;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.screenshotapp.Fragment.ShotCallback;

class ScreenshotHandler implements ShotCallback {
    final ScreenshotRequest request;

    ScreenshotHandler(ScreenshotRequest request) {
        this.request = request;
    }

    /**
     * Width and height are clamped first to the bitmap, then to the real screen size, then height
     * again to what remains below y. For example, with bitmap and screen both 1080x2340 and a rect
     * at (100,2200) of 500x300, h becomes 2339, then 2340-2200-1=139, and the crop is 500x139 at
     * (100,2200).
     */
    private void cropBitmap(Bitmap bitmap) {
        LogUtils.debug("Allbitmap", "height:" + bitmap.getHeight());
        LogUtils.debug("Allbitmap", "width:" + bitmap.getWidth());
        Rect rect = request.rect;
        int x = rect.left;
        int y = rect.top;
        int w = rect.width();
        int h = rect.height();
        if (x + w > bitmap.getWidth())
            w = bitmap.getWidth() - 1;
        if (y + h > bitmap.getHeight())
            h = bitmap.getHeight() - 1;
        if (x + w > ScreenUtils.getRealWidth(request.nodeSelector.context))
            w = ScreenUtils.getRealWidth(request.nodeSelector.context ) - x - 1;
        if (y + h > ScreenUtils.getRealHeight(request.nodeSelector.context ))
            h = ScreenUtils.getRealHeight(request.nodeSelector.context ) - y - 1;
        // 高度按未修正的 y 判断
        if (y + h > bitmap.getHeight())
            h = bitmap.getHeight() - y;
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;

        Bitmap crop = Bitmap.createBitmap(bitmap, x, y, w, h);
        // The original bitmap is recycled once cropped, so nothing may use it after onBitmap
        // returns.
        bitmap.recycle();

        //显示Dialog
        request.nodeSelector.extractor.showSegmentDialog(request.nodeSelector.context, request.label, crop, request.packageName)
                .setCloseListener(new BackActionHandler(this));
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        // Any failure, such as createBitmap rejecting a rectangle that is still out of range, is
        // logged and no dialog is shown.
        try {
            cropBitmap(bitmap);
        } catch (Exception e) {
            LogUtils.error("errr", LogUtils.getStackTrace(e));
        }
    }
}
