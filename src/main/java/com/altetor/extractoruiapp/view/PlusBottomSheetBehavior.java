package com.altetor.extractoruiapp.view;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Lets a sheet inside a CoordinatorLayout be dragged between collapsed, where the top peekHeight
 * pixels of it show above the parent's bottom, and expanded, with its top at the parent's top.
 * A release settles it on the side it was flung to, or else on the nearer one. The sheet's top,
 * in the parent's coordinates, is reported to the Callback as it moves.
 */
public class PlusBottomSheetBehavior extends CoordinatorLayout.Behavior<View> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    public interface Callback {
        /** A drag took hold of the sheet, whose top is still here. */
        void onPreTop(int top);

        /** The finger let go with the sheet's top here. */
        void onStopTop(int top);

        /** The sheet's top moved here, dragged or settling. */
        void onTopChanged(int top);

        /** The sheet came to rest, expanded or collapsed. */
        void onSettled();

        void onStateChanged(int state);
    }

    private int peekHeight;
    private int state = STATE_COLLAPSED;
    private int parentHeight;
    private boolean ignoreEvents;
    private View sheet;
    private ViewDragHelper dragHelper;
    private Callback callback;

    /**
     * The behaviour of a direct child of a CoordinatorLayout; one is attached to it if it has
     * none yet.
     */
    public static PlusBottomSheetBehavior from(View view) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        if (!(params.getBehavior() instanceof PlusBottomSheetBehavior)) {
            params.setBehavior(new PlusBottomSheetBehavior());
        }
        return (PlusBottomSheetBehavior) params.getBehavior();
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        if (sheet != null && state == STATE_COLLAPSED) {
            sheet.requestLayout();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private int collapsedTop() {
        return Math.max(0, parentHeight - peekHeight);
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        sheet = child;
        parentHeight = parent.getHeight();
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        // While it is dragged or settling the sheet keeps its place through a new layout.
        int top = state == STATE_EXPANDED ? 0 : state == STATE_COLLAPSED ? collapsedTop() : savedTop;
        ViewCompat.offsetTopAndBottom(child, top - child.getTop());
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ignoreEvents = !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY());
        }
        return !ignoreEvents && dragHelper != null && dragHelper.shouldInterceptTouchEvent(event);
    }

    /** Takes every gesture that began on the sheet, so only touches beside it reach the dialog. */
    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull MotionEvent event) {
        if (ignoreEvents || dragHelper == null) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (callback != null) {
                callback.onStateChanged(newState);
            }
        }
    }

    private void settle(View view, int targetState) {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postOnAnimation(view, () -> settle(view, targetState));
            return;
        }
        setState(targetState);
        if (callback != null) {
            callback.onSettled();
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == sheet;
        }

        @Override
        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
            if (callback != null) {
                callback.onPreTop(capturedChild.getTop());
            }
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                setState(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (callback != null) {
                callback.onTopChanged(top);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int top = releasedChild.getTop();
            if (callback != null) {
                callback.onStopTop(top);
            }
            boolean expand = yvel < 0 || (yvel == 0 && top < collapsedTop() / 2);
            int targetState = expand ? STATE_EXPANDED : STATE_COLLAPSED;
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), expand ? 0 : collapsedTop())) {
                setState(STATE_SETTLING);
                ViewCompat.postOnAnimation(releasedChild, () -> settle(releasedChild, targetState));
            } else {
                settle(releasedChild, targetState);
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return Math.max(0, Math.min(top, collapsedTop()));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return collapsedTop();
        }
    };
}
