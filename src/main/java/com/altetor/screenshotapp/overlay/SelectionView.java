/*
 * Full-screen overlay that tints the screen, leaves a rectangular selection clear, lets the user
 * resize it by dragging eight handles, and cuts that region out of a bitmap. The selection starts
 * inset 200 px from each edge, set from the real screen size at construction and reset from layout
 * params by applyLayout. Touch goes from onTouchEvent to updateSelection, which asks hitHandle
 * which handle is under the finger and moves the matching edges. dragHandle keeps the grabbed
 * handle between move events until the finger lifts, and cutout and selection are the same RectF,
 * so the area cleared in onDraw follows the selection.
 */
package com.altetor.screenshotapp.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;

public class SelectionView extends ScreenshotView {
    private Paint paint;

    private RectF selection;
    private RectF screen;
    private RectF cutout;

    /**
     * -1 while no handle is dragged.
     */
    private int dragHandle = -1;

    /**
     * Holds the last touch position in view pixels, truncated to int, and is reused across events.
     */
    private Point touchPoint;


    public SelectionView(Context context) {
        super(context);
        initRects(context);
    }

    @Override
    public Bitmap crop(Bitmap bitmap) {
        // The output size is the selection truncated to whole pixels; for example, a selection
        // from 200 to 880 gives a bitmap 680 pixels wide.
        Bitmap crop = Bitmap.createBitmap((int) selection.width(), (int) selection.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(crop);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Selection coordinates are in view pixels and are used directly as source pixels, so the
        // bitmap is expected to match the view's pixel size.
        canvas.drawBitmap(bitmap, new Rect((int) selection.left, (int) selection.top, (int) selection.right, (int) selection.bottom), new Rect(0, 0, (int) selection.width(), (int) selection.height()), paint);
        return crop;
    }

    @Override
    public void applyLayout(WindowManager.LayoutParams params) {
        // A new Point is allocated here, replacing the one from initRects.
        touchPoint = new Point();
        selection.top = 200;
        selection.left = 200;
        // This uses the same 200 px inset as initRects, but measured from the params' width and
        // height instead of the real screen size.
        selection.bottom = params.height - 200;
        selection.right = params.width - 200;
        // Aliasing cutout to selection makes later drags move the cleared area too.
        cutout = selection;

        screen = new RectF();
        screen.top = 0;
        screen.left = 0;
        screen.bottom = params.height;
        screen.right = params.width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first pass tints the whole screen rect with a translucent color. Paint settings made
        // further down stay on this shared field into later draws.
        paint.setColor(Color.argb(200,255,70,14));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(screen, paint);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // The stroke is centred on the selection edge, so 7.5 px lies inside it and 7.5 px
        // outside; the cutout fill later erases the inner half.
        paint.setStrokeWidth(15);
        canvas.drawRect(selection, paint);

        float mx = (selection.left + selection.right)/2f;
        float my = (selection.top + selection.bottom)/2f;

        paint.setStrokeWidth(30);
        // The array holds twelve segments of 4 floats each: corner L-shapes with 40 px arms, whose
        // horizontal arms reach 5 px past the corner, and 40 px bars centred on each edge
        // midpoint, matching the eight handles that hitHandle tests.
        float[] arr = new float[] {
                selection.left-5, selection.top, selection.left+40, selection.top, mx-20, selection.top, mx+20, selection.top, selection.right-40, selection.top, selection.right+5, selection.top,
                selection.left, selection.top,selection.left, selection.top+40,
                selection.right, selection.top,selection.right, selection.top+40,
                selection.left, my-20,selection.left, my+20,
                selection.right, my-20,selection.right, my+20,
                selection.left, selection.bottom,selection.left, selection.bottom-40,
                selection.right, selection.bottom,selection.right, selection.bottom-40,
                selection.left-5, selection.bottom, selection.left+40, selection.bottom, mx-20, selection.bottom, mx+20, selection.bottom, selection.right-40, selection.bottom, selection.right+5, selection.bottom
        };

        canvas.drawLines(arr, paint);

        paint.setColor(Color.TRANSPARENT);
        // A transparent source with DST_ATOP yields zero alpha, so this clears the cutout area,
        // including the inner halves of the border and handle strokes.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        canvas.drawRect(cutout, paint);
    }

    // Returns the handle (0-7, clockwise from top-left) near the point, or -1 if none
    private int hitHandle(float x, float y) {
        // While a drag is active, the grabbed handle is returned regardless of distance, so a
        // finger moving quickly keeps its handle.
        if (dragHandle > -1 && dragHandle < 8) return dragHandle;
        // The value is compared with a squared distance, so a touch counts within 50 px of a
        // handle; for example, (230, 230) against a top-left corner at (200, 200) gives 900 + 900
        // = 1800, which selects handle 0.
        int threshold = 2500;
        // Handles are tested in index order, so when a small selection puts two handles within 50
        // px of the touch, the lower index wins.
        if ((x - selection.left)*(x - selection.left) + (y - selection.top)*(y - selection.top) < threshold) return 0;
        if ((x - (selection.left+selection.right)/2f)*(x - (selection.left+selection.right)/2f) + (y - selection.top)*(y - selection.top) < threshold)
            return 1;
        if ((x - selection.right)*(x - selection.right) + (y - selection.top)*(y - selection.top) < threshold) return 2;
        if ((x - selection.right)*(x - selection.right) + (y - (selection.top+selection.bottom)/2f)*(y - (selection.top+selection.bottom)/2f) < threshold)
            return 3;
        if ((x - selection.right)*(x - selection.right) + (y - selection.bottom)*(y - selection.bottom) < threshold)
            return 4;
        if ((x - (selection.left+selection.right)/2f)*(x - (selection.right+selection.left)/2f) + (y - selection.bottom)*(y - selection.bottom) < threshold)
            return 5;
        if ((x - selection.left)*(x - selection.left) + (y - selection.bottom)*(y - selection.bottom) < threshold) return 6;
        if ((x - selection.left)*(x - selection.left) + (y - (selection.bottom+selection.top)/2f)*(y - (selection.bottom+selection.top)/2f) < threshold)
            return 7;
        return -1;
    }

    /**
     * Each edge moves only if it stays on its own side of the opposite edge, which keeps left <
     * right and top < bottom. For a corner, if either axis would cross, the corner does not move.
     */
    private void updateSelection() {
        // dragHandle is set only after an accepted move, so a first move that would cross the
        // opposite edge does not lock the handle.
        switch (hitHandle(touchPoint.x, touchPoint.y)) {
            case 0:
                if (touchPoint.x >= selection.right) break;
                if (touchPoint.y >= selection.bottom) break;
                selection.left = touchPoint.x;
                selection.top = touchPoint.y;
                dragHandle = 0;
                break;
            case 1:
                if (touchPoint.y >= selection.bottom) break;
                selection.top = touchPoint.y;
                dragHandle = 1;
                break;
            case 2:
                if (touchPoint.x <= selection.left) break;
                if (touchPoint.y >= selection.bottom) break;
                selection.right = touchPoint.x;
                selection.top = touchPoint.y;
                dragHandle = 2;
                break;
            case 3:
                if (touchPoint.x <= selection.left) break;
                selection.right = touchPoint.x;
                dragHandle = 3;
                break;
            case 4:
                if (touchPoint.x <= selection.left) break;
                if (touchPoint.y <= selection.top) break;
                selection.right = touchPoint.x;
                selection.bottom = touchPoint.y;
                dragHandle = 4;
                break;
            case 5:
                if (touchPoint.y <= selection.top) break;
                selection.bottom = touchPoint.y;
                dragHandle = 5;
                break;
            case 6:
                if (touchPoint.x >= selection.right) break;
                if (touchPoint.y <= selection.top) break;
                selection.left = touchPoint.x;
                selection.bottom = touchPoint.y;
                dragHandle = 6;
                break;
            case 7:
                if (touchPoint.x >= selection.right) break;
                selection.left = touchPoint.x;
                dragHandle = 7;
                break;
        }
        // hitHandle is called again here only for logging; while a handle is held, it returns
        // dragHandle.
        LogUtils.log("position", "" + hitHandle(touchPoint.x, touchPoint.y));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to int, so selection edges always land on whole pixels after a
        // drag.
        touchPoint.x = (int) event.getX();
        touchPoint.y = (int) event.getY();

        switch(event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on a down away from every handle declines the gesture, so the
                // view gets no move or up events for it.
                if (hitHandle(touchPoint.x, touchPoint.y) == -1) return false;
                break;
            case MotionEvent.ACTION_MOVE:
                updateSelection();
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger clears the grab so that the next hitHandle call tests
                // distances again.
                dragHandle = -1;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Builds the paint and rects from the real screen size; for example, 1080 × 2340 gives a
     * selection from (200, 200) to (880, 2140) and a screen rect from (0, 0) to (1080, 2340).
     */
    private void initRects(Context context) {
        paint = new Paint();
        selection = new RectF();
        cutout = new RectF();
        touchPoint = new Point();
        selection.top = 200;
        selection.left = 200;
        selection.bottom = ScreenUtils.getRealSize(context)[1] - 200;
        selection.right = ScreenUtils.getRealSize(context)[0] - 200;
        // The RectF allocated for cutout above is dropped here, and from now on both names point
        // at selection.
        cutout = selection;

        screen = new RectF();
        screen.top = 0;
        screen.left = 0;
        screen.bottom = ScreenUtils.getRealSize(context)[1];
        screen.right = ScreenUtils.getRealSize(context)[0];

        // Registering a listener makes the view long-clickable, so the inherited touch handling
        // returns true for a down on a handle and move events keep arriving; returning false
        // leaves the long click unconsumed.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }
}
