/*
 * FluentRect is a view that outlines, in a window overlay, the on-screen bounds of the
 * accessibility node under a touch point. One shared instance from getInstance acts as controller.
 * updateRects collects node bounds and picks the smallest one that holds the point, then compares
 * it with the rect from the last call. refreshRect then adds, keeps or removes a separate
 * FluentRect overlay that draws the outline. dismissRect removes that overlay and, after a delay,
 * sends a broadcast; every attached FluentRect has a receiver that removes itself from the window
 * when it gets it.
 */
package com.altetor.xumijie.rectview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altetor.gglibrary.log.LogUtils;
import com.altetor.gglibrary.window.LayoutParamsHelper;
import com.altetor.xumijie.service.processer.FluentProcesser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

public class FluentRect extends BaseRectView {
    private static final String TAG = FluentRect.class.getSimpleName();
    /**
     * Message code that dismissRect posts with a delay; handleDeleteMessage ignores any other
     * code.
     */
    private final static int DELETE_MSG = 3;
    // Relation of the current rect to the previous one and to the touch point
    private static final int STATE_SAME_RECT_INSIDE = 17;
    private static final int STATE_SAME_RECT_OUTSIDE = 34;
    private static final int STATE_NEW_RECT_INSIDE = 51;
    private static final int STATE_NEW_RECT_OUTSIDE = 68;
    /**
     * Controller instance; the overlays added to the window are separate instances created in
     * showRect.
     */
    private static FluentRect sInstance;
    /**
     * Index of the shown rect in mAllRects, or -1 while no overlay is shown.
     */
    private int mRectPosition = -1;
    private Paint mPaint;
    private WindowManager.LayoutParams mLayoutParams;
    private Rect mCurrentRect, mPreviousRect;
    /**
     * Both lists are filled by updateRects and cleared again at the end of refreshRect, so they
     * hold data only during one update.
     */
    private ArrayList<Rect> mAllRects = new ArrayList<>(), mContainingRects = new ArrayList<>();
    /**
     * Stays 0 when no node bounds contain the touch point.
     */
    private int mState = 0;
    /**
     * Overlay currently in the window, or null when none is shown.
     */
    private FluentRect mCurrentFluentRectView;
    private DeleteFlunentReceiver mDeleteReceiver;
    /**
     * Handler(Callback) binds to the looper of the thread that builds this view, so instances must
     * be created on a looper thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            try {
                handleDeleteMessage(message);
            } catch (Exception exception) {
                LogUtils.error(TAG, LogUtils.getStackTrace(exception));
            }
            return false;
        }
    });

    public FluentRect(Context context) {
        super(context);
        init();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static synchronized FluentRect getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FluentRect(context);
        }
        return sInstance;
    }

    private void sortByArea(ArrayList<Rect> rects) {
        Collections.sort(rects, new Comparator<Rect>() {
            @Override
            public int compare(Rect rect1, Rect rect2) {
                // Sorts ascending by area: 100x50 (5000) against 200x40 (8000) gives -3000, so the
                // smaller rect comes first.
                return rect1.width() * rect1.height() - rect2.width() * rect2.height();
            }
        });
    }

    private void handleDeleteMessage(Message message) {
        // Removal goes through a broadcast so that every attached FluentRect with a registered
        // receiver removes itself.
        if (message.what != DELETE_MSG) return;
        Intent intent = new Intent();
        intent.setAction("com.example.xumijie.action.DELETE_FLUNENT");
        getContext().sendBroadcast(intent);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
        // One LayoutParams object is reused for every overlay; showRect rewrites its flags and x/y
        // each time.
        mLayoutParams = LayoutParamsHelper.createLayoutParams();
    }

    /**
     * Shows an overlay when none exists and a rect was found. An existing overlay is removed
     * unless the touch stays inside the same rect; on the same rect it is removed only if the
     * processer asks. For example, a touch on rect A shows A; a repeat on A keeps it; a touch on B
     * removes A and shows nothing; a repeat on B then shows B.
     */
    private void refreshRect(FluentProcesser processer) {
        if (mCurrentFluentRectView == null && mCurrentRect != null) {
            showRect(mCurrentRect);
            if (mAllRects.size() != 0) {
                // indexOf matches by Rect.equals, so the first rect with equal bounds wins.
                mRectPosition = mAllRects.indexOf(mCurrentRect);
                setmRectPosition(mRectPosition);
            }
        } else if (mCurrentFluentRectView != null && mState != STATE_SAME_RECT_INSIDE) {
            removeCurrentView();
            LogUtils.debug("绘制2", "消除");
            LogUtils.debug("绘制3", "不包含 ");
        } else if (mCurrentFluentRectView != null && processer.shouldClearRect()) {
            removeCurrentView();
        }
        // Must run after updateRects has compared against mPreviousRect, because the next call
        // compares against this value.
        mPreviousRect = mCurrentRect;
        mAllRects.clear();
        mContainingRects.clear();
    }

    /**
     * Unlike dismissRect, this removes at once without checking attachment and posts no delete
     * broadcast.
     */
    public void removeCurrentView() {
        if (mCurrentFluentRectView == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        windowManager.removeViewImmediate(mCurrentFluentRectView);
        mCurrentFluentRectView = null;
        mRectPosition = -1;
    }

    public void showRect(Rect realRect) {
        if (realRect == null) {
            return;
        }
        // The overlay draws a rect with its origin at 0,0 and the node's size; the window's x/y
        // place it on screen.
        Rect rect = new Rect(0, 0,
                realRect.right - realRect.left, realRect.bottom - realRect.top);
        mCurrentFluentRectView = new FluentRect(getContext());
        mCurrentFluentRectView.setMrect(rect);
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // Yields the node's left edge: left 10, right 110 gives centerX 60 minus 50, which is 10.
        // The same holds for y and top.
        mLayoutParams.x = realRect.centerX() - realRect.width() / 2;
        mLayoutParams.y = realRect.centerY() - realRect.height() / 2;
        // With no mWindowManager, the new view stays recorded as current but is not added to the
        // window.
        if (mWindowManager == null) return;
        if (!mCurrentFluentRectView.isAttachedToWindow()) {
            mWindowManager.addView(mCurrentFluentRectView, mLayoutParams);
        }
    }

    /**
     * coord needs at least two entries, x then y, in screen coordinates to match
     * getBoundsInScreen. Null infos leave no rects, so mCurrentRect is null and mState is 0.
     */
    public synchronized void updateRects(FluentProcesser processer, CopyOnWriteArrayList<AccessibilityNodeInfo> infos, int[] coord) {
        if (mAllRects == null) {
            mAllRects = new ArrayList<>();
        }
        if (mContainingRects == null) {
            mContainingRects = new ArrayList<>();
        }
        mAllRects.clear();
        mContainingRects.clear();
        if (infos != null) {
            for (AccessibilityNodeInfo info : infos) {
                Rect viewRect = new Rect();
                info.getBoundsInScreen(viewRect);
                if (viewRect.contains(coord[0], coord[1])) {
                    mContainingRects.add(viewRect);
                }
                mAllRects.add(viewRect);
            }
        }
        mCurrentRect = null;
        if (mContainingRects.size() > 0) {
            sortByArea(mContainingRects);
            // The smallest containing bounds are taken as the node directly under the point.
            mCurrentRect = mContainingRects.get(0);
        }
        mState = 0;
        if (mCurrentRect != null && mCurrentRect.equals(mPreviousRect) && mCurrentRect.contains(coord[0], coord[1])) {
            mState = STATE_SAME_RECT_INSIDE;
        } else if (mCurrentRect != null && mCurrentRect.equals(mPreviousRect) && !mCurrentRect.contains(coord[0], coord[1])) {
            mState = STATE_SAME_RECT_OUTSIDE;
        } else if (mCurrentRect != null && !mCurrentRect.equals(mPreviousRect) && mCurrentRect.contains(coord[0], coord[1])) {
            mState = STATE_NEW_RECT_INSIDE;
        } else if (mCurrentRect != null && !mCurrentRect.equals(mPreviousRect) && !mCurrentRect.contains(coord[0], coord[1])) {
            mState = STATE_NEW_RECT_OUTSIDE;
        }
        refreshRect(processer);
    }

    public FluentRect getCurrentFulentRectView() {
        return mCurrentFluentRectView;
    }

    public Rect getCurrentRect() {
        return mCurrentRect;
    }

    /**
     * Needs a current overlay, or the first call throws NullPointerException. Shifts the view's
     * local visible rect by its screen location to get screen coordinates.
     */
    public Rect getRectFromFulentRectView() {
        Rect rect = new Rect();
        mCurrentFluentRectView.getLocalVisibleRect(rect);
        int[] fulentRectLocation = new int[2];
        mCurrentFluentRectView.getLocationOnScreen(fulentRectLocation);
        rect.left += fulentRectLocation[0];
        rect.top += fulentRectLocation[1];
        rect.right += fulentRectLocation[0];
        rect.bottom += fulentRectLocation[1];
        return rect;
    }

    public int getmRectPosition() {
        return mRectPosition;
    }

    public void dismissRect() {
        if (mCurrentFluentRectView != null) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // The view is removed only if attached; the delayed broadcast 250 ms later lets other
            // attached instances remove themselves.
            if (windowManager != null && mCurrentFluentRectView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(mCurrentFluentRectView);
            }
            mHandler.sendEmptyMessageDelayed(DELETE_MSG, 250);
            mCurrentFluentRectView = null;
            mRectPosition = -1;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A receiver is registered on each attach and unregistered on detach, so only attached
        // views react to the broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.xumijie.action.DELETE_FLUNENT");
        mDeleteReceiver = new FluentRect.DeleteFlunentReceiver();
        getContext().registerReceiver(mDeleteReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mDeleteReceiver != null) {
            getContext().unregisterReceiver(mDeleteReceiver);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws only the outline, because the paint uses STROKE style with width 8.
        canvas.drawRect(mRect, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setStrokeColor(int color) {
        // Style and width are set again with the color so the outline looks the same; invalidate
        // triggers a redraw.
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
        invalidate();
    }

    public void setmRectPosition(int rectPosition) {
        mRectPosition = rectPosition;
    }

    /**
     * Inner class, so it removes the FluentRect instance that registered it.
     */
    public class DeleteFlunentReceiver extends BroadcastReceiver {
        private final String TAG = DeleteFlunentReceiver.class.getSimpleName();
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.example.xumijie.action.DELETE_FLUNENT".equals(intent.getAction())) {
                return;
            }
            try {
                // Fetches the window manager here when the view has none yet, so removal can still
                // proceed.
                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                }
                if (isAttachedToWindow()) {
                    mWindowManager.removeViewImmediate(FluentRect.this);
                }
            } catch (Exception exception) {
                LogUtils.error(TAG, LogUtils.getStackTrace(exception));
            }
        }
    }
}
