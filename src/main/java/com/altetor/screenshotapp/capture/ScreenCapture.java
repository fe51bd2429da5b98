/*
 * Mirrors the device screen into an ImageReader through a MediaProjection virtual display and
 * turns frames into bitmaps. measureScreen, or the width and height setters, must run before
 * start, because start sizes both the reader and the display from those fields. While the
 * capturing flag is set, each arriving frame is copied into a bitmap, written as a JPEG into the
 * app's external pictures directory and passed to the listener. release tears down the display and
 * the reader so that start can build them again.
 */
package com.altetor.screenshotapp.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenCapture {
    private static final String TAG = "a";

    private CaptureListener listener;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    private int screenWidth;
    private int screenHeight;
    private int screenDensity;

    private boolean capturing = false;

    public int rotation = -1;

    public interface CaptureListener {
        boolean onCaptured(Bitmap bitmap);
    }

    public void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void start(final Context context, MediaProjection mediaProjection) {
        // The reader is reused if it already exists, so it keeps the size from the first start
        // until release clears it.
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 3);
        }
        virtualDisplay = mediaProjection.createVirtualDisplay("screen_shot",
                screenWidth, screenHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
        // With a null handler, the callback runs on the looper of the thread that called start.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                if (!capturing) return;
                final Image image = imageReader.acquireNextImage();
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();

                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // These are the bytes at the end of each row beyond the visible pixels; for
                // example, width 1080, pixelStride 4 and rowStride 4352 give 4352 - 4320 = 32
                // bytes of padding.
                int rowPadding = rowStride - pixelStride * imageWidth;

                // The bitmap is widened by the padding in whole pixels (32 / 4 = 8, so 1088
                // columns) so that copyPixelsFromBuffer can take the buffer row for row; the extra
                // columns stay in the result.
                Bitmap bitmap = Bitmap.createBitmap(imageWidth + rowPadding / pixelStride, imageHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // Every frame writes to the same file name, so each save replaces the previous
                // one.
                String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/hello.jpg";
                saveBitmap(bitmap, path);
                if (listener != null) {
                    listener.onCaptured(bitmap);
                }
                // Closing hands the buffer back to the reader, which holds at most 3 images at a
                // time.
                image.close();
            }
        }, null);
    }

    /**
     * Width and height come from ScreenUtils.getRealSize, while density comes from the default
     * display's metrics; if the window service is missing, all three fields keep their previous
     * values.
     */
    public void measureScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            screenWidth = ScreenUtils.getRealSize(context)[0];
            screenHeight = ScreenUtils.getRealSize(context)[1];
            screenDensity = metrics.densityDpi;
        }
    }

    /**
     * Writes a JPEG at quality 100; an IOException is logged and not rethrown.
     */
    public void saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }
}
