/*
 * Part of the image-cropper stand-in (see CropImage).
 */
package com.altetor.gglibrary.imagepicker.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

/**
 * Shows the image to crop, fitted into the view, with the crop frame on it and the rest dimmed.
 * The frame is the largest centred rectangle (or oval) of the aspect ratio.
 */
public class CropImageView extends View {

    public enum CropShape {
        RECTANGLE, OVAL
    }

    /**
     * Outcome of a crop: the cropped image's Uri, or the error that stopped it.
     */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        public CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private CropShape cropShape = CropShape.RECTANGLE;
    private int aspectX, aspectY;

    public CropImageView(Context context) {
        super(context);
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    /**
     * 0 for either part means no ratio: the frame is the whole image.
     */
    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        invalidate();
    }

    /**
     * The frame in the bitmap's own pixels.
     */
    public Rect getCropRect() {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, w, h);
        }
        int cropW = w, cropH = (int) ((long) w * aspectY / aspectX);
        if (cropH > h) {
            cropH = h;
            cropW = (int) ((long) h * aspectX / aspectY);
        }
        int left = (w - cropW) / 2, top = (h - cropH) / 2;
        return new Rect(left, top, left + cropW, top + cropH);
    }

    /**
     * The framed part of the image, scaled to outputWidth x outputHeight when both are above 0;
     * with the oval shape, everything outside the oval is transparent.
     */
    public Bitmap getCroppedImage(int outputWidth, int outputHeight) {
        Rect crop = getCropRect();
        int w = outputWidth > 0 && outputHeight > 0 ? outputWidth : crop.width();
        int h = outputWidth > 0 && outputHeight > 0 ? outputHeight : crop.height();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        RectF target = new RectF(0, 0, w, h);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(target, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(bitmap, crop, target, paint);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2, top = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF image = new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        Rect crop = getCropRect();
        RectF frame = new RectF(left + crop.left * scale, top + crop.top * scale,
                left + crop.right * scale, top + crop.bottom * scale);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(image, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            outside.addOval(frame, Path.Direction.CW);
            canvas.drawPath(outside, dimPaint);
            canvas.drawOval(frame, framePaint);
        } else {
            outside.addRect(frame, Path.Direction.CW);
            canvas.drawPath(outside, dimPaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
