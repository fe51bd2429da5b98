/*
 * A GridView that watches touches on its items. A press held on an item pulls out a floating
 * overlay copy of that tool, and a quick swipe is reported as a fling. In drag mode, the finger
 * moves the overlay, scrolls near the edges and swaps items on release. dispatchTouchEvent sees
 * every event first: on down it finds the item, its name and its offsets and starts the long-press
 * timer, while moves off the item, lifts and cancels stop the timer. onTouchEvent takes over only
 * while isDragging is set and an overlay exists, and every timer runs on one main-looper handler.
 */
package com.altetor.xumijie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.extractoruiapp.SegmentDialogManager;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.contracts.ButtonFactory;
import com.altetor.xumijie.view.contracts.FloatButton;
import com.altetor.xumijie.view.contracts.NotificationButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactoryLookup;

public class DragGridView extends GridView {

    // 按下时的x，y坐标
    private float downX;
    private float downY;
        // 抬起时的x,y坐标
    private float moveX;
    private float moveY = 0;

    // 长按多久开始拖动
    private long dragResponseMs = 1000;

    // 手指按下的位置
    private int downTouchX;
    private int downTouchY;
    /**
     * Latest finger position in grid coordinates, read by the scroll and page timers.
     */
    private int moveTouchX;
    private int moveTouchY;

    // 正在拖拽
    private boolean isDragging = false;

    /**
     * Screen position of the grid's origin: raw minus local coordinates at the down, e.g. raw 340
     * and local 300 give 40.
     */
    private int windowOffsetX;
    private int windowOffsetY;
    /**
     * Finger position inside the pressed item, measured from the item's top-left corner.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private int statusBarHeight;

    // GridView距离底部边界多少距离的时候滑动
    private int bottomEdge;
    // GridView距离顶部边界多少距离的时候滑动
    private int topEdge;
    /**
     * Horizontal page edges, a third of a column in from each side, set on each down.
     */
    private int leftEdge;
    private int rightEdge;
    /**
     * Pixels moved per auto-scroll step.
     */
    private int scrollStep = 20;
        // 是否正在滑动
    private boolean edgeScrollPending = false;

    // 长按监听
    private OnLongPressListener longClickListener;

    /**
     * Adapter position of the pressed item. swapItem moves it to each drop position.
     */
    private int dragPosition;
    /**
     * Double-size snapshot of the pressed item's image, taken on each down. The overlay shows it
     * only for "subbar/" items.
     */
    private Bitmap dragBitmap;
    // 拖动的item
    private View dragView;
    /**
     * Transition name of the pressed item's image. It picks the button the overlay shows.
     */
    private String floatItemName;
    private Handler handler;
    // 震动器
    private Vibrator vibrator;

    /**
     * Window params and view of the overlay copy. They are reused when the overlay was only
     * hidden.
     */
    private WindowManager.LayoutParams floatParams;
    private FloatButtonView floatView;

    /**
     * Set by the long-press run and cleared again by restoreDraggedItem in the same run.
     * detectFling reports nothing while it is set.
     */
    private boolean isLongPressed = false;

    // 长点击  也就是拖动
    //   使用Bitmap显示 移动小窗口
    private Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs dragResponseMs after a down on an item, unless the finger leaves that item,
            // lifts or the gesture is cancelled first. The overlay copy is shown and the panel
            // hides, so the lift never comes here: the drag state is reset at once, or later
            // swipes would not count as flings.
            isDragging = true;
            isLongPressed = true;

            // 震动200毫秒
            vibrator.vibrate(200);
            //拖动的item变为可见
            dragView.setVisibility(VISIBLE);
            // 回调事件
            if (longClickListener != null) {
                longClickListener.onLongClick(dragView);
            }
            showFloatView(dragBitmap, downTouchX, downTouchY);

            EventMessage.post("hide_main_Pan");
            restoreDraggedItem();
        }

    };

    //--------------------------------------------------------------
    // 自动滚动
    private Runnable autoScrollRunnable = new Runnable() {
        // Runs once per post, and moveFloatView posts once per overlay move. It scrolls 20 px over
        // 10 ms while the finger is in the top or bottom quarter; e.g. moveTouchY 650 on an 800 px
        // grid scrolls down. Between the edges it drops queued copies and scrolls by 0.
        @Override
        public void run() {
            int smoothBy = 0;

            if (moveTouchY > bottomEdge) {
                smoothBy = scrollStep;
            } else if (moveTouchY < topEdge) {
                smoothBy = -scrollStep;
            } else {
                handler.removeCallbacks(autoScrollRunnable);
            }

            smoothScrollBy(smoothBy, 10);
        }
    };

    //--------------------------------------------------------------
    private Runnable pageChangeRunnable = new Runnable() {
        // Fires 2000 ms after a drag move when none is pending. It picks 86 past the left edge, 85
        // past the right edge and 0 otherwise, and calls the listener even with 0. Clearing
        // edgeScrollPending lets the next move arm it again.
        @Override
        public void run() {
            int keyCode = 0;
            if (moveTouchX < leftEdge) {
                keyCode = 86;
            } else if (moveTouchX > rightEdge) {
                keyCode = 85;
            } else {
                handler.removeCallbacks(autoScrollRunnable);
            }
            if (horizontalPageListener != null) {
                horizontalPageListener.onChangePage(keyCode);
            }
            edgeScrollPending = false;
        }
    };

    private OnFlingListener flingListener;
    private OnItemChangeListener itemChangeListener;
    private OnHorizontalChangePageListener horizontalPageListener;

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The vibrator, main-looper handler and status bar height are fetched once here. Every
     * runnable posts to this handler.
     */
    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.vibrator = (Vibrator) context.getSystemService(
                Context.VIBRATOR_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        statusBarHeight = ScreenUtils.getStatusBarHeight(context);
    }

    /**
     * 创建拖动的镜像
     *
     * @param bitmap
     * @param x
     * @param y
     */
    private void showFloatView(final Bitmap bitmap, int x, int y) {
        // A hidden overlay is only made visible again, at its old place. If there is no overlay,
        // or it is already visible, a new one is built.
        if (floatView != null && (
                (floatView.getVisibility() == INVISIBLE) |
                        (floatView.getVisibility() == GONE)
        )) {
            floatView.setVisibility(VISIBLE);
        } else {
            // 窗口的布局参数
            floatParams = OverlayParams.createOverlayParams();
            floatParams.format = PixelFormat.TRANSPARENT;
            // Places the overlay on the item's top-left corner in screen terms. Example: grid at x
            // 40, item left at 100, press at 130 → offset 30 → x = 40 + 100 = 140.
            floatParams.x = windowOffsetX + (x - touchOffsetX);
            floatParams.y = windowOffsetY + (y - touchOffsetY) + statusBarHeight;//状态栏高度

            // A square a seventh of the first real-size value, e.g. 154 px for 1080.
            int floatPanWH=ScreenUtils.getOrientedRealSize(getContext())[0]/7;
            floatParams.width = floatPanWH;
            floatParams.height = floatPanWH;
            floatParams.flags|=WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            floatParams.flags|=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            floatParams.flags|=WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            // Names containing "subbar/" get a NotificationButton showing the snapshot. Other
            // names get the factory's button for that name, with the circle background and the
            // name's icon.
            AppCompatImageView iv = new AppCompatImageView(getContext());
            iv.setPadding(15,15,15,15);
            //mFloatView是View对象，bitmap是被拖动的对象
            if (!floatItemName.contains("subbar/")) {
                floatView = (FloatButtonView) ButtonFactory
                        .getSingleton(getContext(), floatItemName);
                Drawable mbg = AppCompatResources
                        .getDrawable(getContext(),
                                R.drawable.ic_float_button_circle_backgroud);
                floatView.setBackground(mbg);
                // For the FloatButton class name, the segment dialog starts on tab 0.
                if(FloatButton.class.getName().equals(floatItemName)){
                    SegmentDialogManager.getInstance().setStartTab(0);
                } else {
                    // A tap on the pulled-out tool opens its toolbar; the extractor pointer keeps its own touch.
                    final String toolName = floatItemName;
                    floatView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            showToolbarBeside(button, toolName);
                        }
                    });
                }
                int resource = ButtonFactory
                        .getIconResource(getContext(), floatItemName);
                Drawable drawable = AppCompatResources
                        .getDrawable(getContext(), resource);
                iv.setImageDrawable(drawable);
                iv.setPadding(15,15,15,15);
            } else {
                floatView = new NotificationButton(getContext());
                iv.setImageBitmap(bitmap);
            }

            floatView.setGravity(Gravity.CENTER);
            // The image is 15 px smaller than the window each way, e.g. 139 px in a 154 px
            // overlay.
            floatView.addView(iv,floatPanWH-15,floatPanWH-15);

            floatView.setFloatingState(true);

            SafeWindowManager.getDefaultInstance()
                    .addView(floatView,floatParams);
        }
    }

    /**
     * Opens a pulled-out tool's toolbar as a window of its own, beside the button: to its right when
     * the button sits in the left half of the screen, else to its left. The bar is half the window
     * wide, as FloatBarBuilder makes it.
     */
    private static void showToolbarBeside(View button, String toolName) {
        FloatBarFactory factory = FloatBarFactoryLookup.create(button.getContext(), toolName);
        if (factory == null) {
            return;
        }
        // The button must sit in its own window with WindowManager params, as showFloatView adds
        // it.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
        // Example on a 1080 px screen: x 100, width 154 → centre 177 < 540 → bar at x 254. With x
        // 900, the centre is 977, so the bar goes at 900 minus half the window width.
        boolean leftHalf = lp.x + lp.width / 2 < ScreenUtils.getScreenWidth(button.getContext()) / 2;
        int x = leftHalf ? lp.x + lp.width : lp.x - ScreenUtils.getWindowWidth(button.getContext()) / 2;
        factory.create(button.getContext(), x, lp.y, Gravity.TOP | Gravity.START).show();
    }

    /**
     * 检测贴边手势动作 -> fling
     */
    private void detectFling() {
        float[] from = new float[]{downX, downY};
        float[] to = new float[]{moveX, moveY};
        // Nothing is reported right after a long press or when no listener is set.
        if (isLongPressed) return;
        if (flingListener == null) return;
        // Thresholds are 100 px: the main axis must move more than that and the other axis less,
        // so at most one direction fires. Example: down (200,300), up (450,340) → right, code 3,
        // distance 250.
        if (Math.abs(moveY - downY) < 100 && moveX - downX > 100) { //右
            flingListener.onFling(from, to, 3, moveX - downX);
        }
        if (Math.abs(moveY - downY) < 100 && downX - moveX > 100) { //左
            flingListener.onFling(from, to, 2, downX - moveX);
        }
        if (Math.abs(moveX - downX) < 100 && moveY - downY > 100) { //下
            flingListener.onFling(from, to, 1, moveY - downY);
        }
        if (Math.abs(moveX - downX) < 100 && downY - moveY > 100) { //上
            flingListener.onFling(from, to, 0, downY - moveY);
        }
    }

    /**
     * Strict bounds in the grid's own coordinates, so a point on an item's border counts as
     * outside. Null also counts as outside.
     */
    private boolean isInsideView(View view, int x, int y) {
        if (view == null) return false;
        if (view.getLeft() < x && x < view.getRight() && view.getTop() < y && y < view.getBottom())
            return true;
        return false;
    }

    /**
     * Places the overlay from the finger, the item offset, the grid origin and half the overlay
     * size. It then arms the page timer if none is pending and posts one auto-scroll step.
     */
    private void moveFloatView(int x, int y) {
        floatParams.x = x - touchOffsetX + windowOffsetX + floatView.getWidth()/2;
        floatParams.y = y - touchOffsetY + windowOffsetY - statusBarHeight + floatView.getHeight()/2;

        SafeWindowManager.getDefaultInstance()
                .updateViewLayout(floatView,floatParams);

        if (!edgeScrollPending) {
            handler.postDelayed(pageChangeRunnable, 2000);
            edgeScrollPending = true;
        }
        handler.post(autoScrollRunnable);
    }

    /**
     * 恢复拖动的item
     */
    private void restoreDraggedItem() {
        // Adapter position minus first visible position gives the child index. When the item has
        // scrolled out of view the child is null, and only the flags reset.
        View targetView = getChildAt(dragPosition -
                getFirstVisiblePosition());
        if (targetView != null)
            targetView.setVisibility(View.VISIBLE);
        isDragging = false;
        if (isLongPressed) {
            isLongPressed = false;
        }
    }

    private void swapItem(int x, int y) {
        int tmpPosition = pointToPosition(x, y);
        LogUtils.debug("from11", "onSwapItem:x :" + x);
        LogUtils.debug("from11", "onSwapItem: y:" + y);
        LogUtils.debug("from11", "onSwapItem: mDragPosition:" + dragPosition);
        LogUtils.debug("from11", "onSwapItem: tmpPosition:" + tmpPosition);
        // A drop between items gives INVALID_POSITION and swaps nothing. Example: item 2 dropped
        // on 5 → onItemSwap(2, 5), and dragPosition becomes 5.
        if (tmpPosition != INVALID_POSITION) {
            if (itemChangeListener != null) {
                itemChangeListener.onItemSwap(dragPosition, tmpPosition);
            }

            dragPosition = tmpPosition;
        }
    }

    // 拖动事件的识别
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            //用户按下
            case MotionEvent.ACTION_DOWN:
                // Integer copies locate the item, and the float copies feed fling detection.
                downTouchX = (int) ev.getX();
                downTouchY = (int) ev.getY();
                // 按下时的x，y坐标
                downX = ev.getX();
                downY = ev.getY();

                // A down outside every item starts no timer and takes no snapshot.
                dragPosition = pointToPosition(downTouchX, downTouchY);
                if (dragPosition == INVALID_POSITION) {
                    break;
                }

                //获取当前按压位置的View
                dragView = getChildAt(
                        dragPosition - getFirstVisiblePosition());
                // There are two item layouts: one keeps its image view in the tag of
                // floatViewLayout, the other holds it as the first child of floatBarItemLayout.
                View floatViewLayout = dragView.findViewById(R.id.floatViewLayout);
                View imageView=null;
                if(floatViewLayout==null){
                    View linearLayout = dragView.findViewById(R.id.floatBarItemLayout);
                    imageView=((LinearLayout)linearLayout)
                            .getChildAt(0);
                }else
                   imageView = (View)floatViewLayout.getTag();

                if(imageView!=null){
                    LogUtils.debug("classtype",imageView.getTransitionName());
                    // floatItemName is overwritten only when an image view is found.
                    floatItemName=imageView.getTransitionName();
                }

                //如果无法获取到则说明按在了边缘
                if (dragView == null) return super.dispatchTouchEvent(ev);

                // Offsets and edges are recomputed on every down on an item. Example: an 800 px
                // high grid gives topEdge 200 and bottomEdge 600; 1080 px wide with 240 px columns
                // gives leftEdge 80 and rightEdge 1000.
                touchOffsetX = downTouchX - dragView.getLeft();
                touchOffsetY = downTouchY - dragView.getTop();
                windowOffsetX = (int) ev.getRawX() - downTouchX;
                windowOffsetY = (int) ev.getRawY() - downTouchY;

                // GridView高度的1/4
                topEdge = (this.getHeight() / 4);
                // GridView距离底部1/4高度的位置
                bottomEdge = (this.getHeight() * 3 / 4);
                // GridView距离左边的
                leftEdge = getColumnWidth() / 3;
                // GridView距离右边的
                rightEdge = getWidth() - getColumnWidth() / 3;
                // An item without an image view or a name is no tool to pull out: no long press.
                if (imageView == null || floatItemName == null) {
                    return super.dispatchTouchEvent(ev);
                }
                // The timer starts only for an item with a name, and dragResponseMs is read at
                // this point.
                handler.postDelayed(longPressRunnable, dragResponseMs);
                imageView.setDrawingCacheEnabled(true);
                // 拿到绘图缓存的高度
                int height = imageView.getDrawingCache().getHeight();
                // 拿到绘图缓存的宽度
                int width = imageView.getDrawingCache().getWidth();
                // The snapshot is scaled 2x, e.g. a 64×64 cache gives a 128×128 bitmap.
                Matrix matrix = new Matrix();
                matrix.postScale(2.0f, 2.0f);
                // 放大一倍生成bitmap
                dragBitmap = Bitmap.createBitmap(imageView.getDrawingCache(), 0, 0, width, height, matrix, true);

                imageView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_MOVE:
                moveTouchX = (int) ev.getX();
                moveTouchY = (int) ev.getY();
                // Leaving the pressed item before the timer fires cancels the long press.
                if (!isInsideView(dragView, moveTouchX, moveTouchY)) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The lift position feeds detectFling, then all three timers stop. This runs
                // before super passes the lift on to onTouchEvent, so the fling check comes before
                // any swap.
                moveX = ev.getX();
                moveY = ev.getY();
                detectFling();

                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(autoScrollRunnable);
                handler.removeCallbacks(pageChangeRunnable);
                edgeScrollPending = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken away (e.g. by a parent) before the timer fires starts no drag.
                handler.removeCallbacks(longPressRunnable);
                break;
        }
        // Every event still goes through normal dispatch, which calls onTouchEvent below.
        return super.dispatchTouchEvent(ev);
    }

    public long getDragResponseMs() {
        return dragResponseMs;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {    // 拖动view
        // 拖动状态 && 存在悬浮窗
        if (isDragging && floatView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveTouchX = (int) ev.getX();
                    moveTouchY = (int) ev.getY();
                    moveFloatView(moveTouchX, moveTouchY);
                    break;
                case MotionEvent.ACTION_UP:
                    moveTouchX = (int) ev.getX();
                    moveTouchY = (int) ev.getY();
                    // 交换
                    swapItem(moveTouchX, moveTouchY);
                    restoreDraggedItem();
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 设置滑动监听器
     *
     * @param listener
     */
    public void setOnFlingListener(OnFlingListener listener) {
        flingListener = listener;
    }

    /**
     * 设置水平翻页监听器
     *
     * @param listener
     */
    public void setOnHorizontalChangePageListener(OnHorizontalChangePageListener listener) {
        horizontalPageListener = listener;
    }

    /**
     * 设置item交换监听器
     *
     * @param listener
     */
    public void setOnItemChangeListener(OnItemChangeListener listener) {
        itemChangeListener = listener;
    }

    /**
     * 设置长点击监听器
     *
     * @param listener
     */
    public void setOnLongClickListener(OnLongPressListener listener) {
        longClickListener = listener;
    }

    /**
     * Switches the drag branch of onTouchEvent on or off. The long-press run sets and clears
     * isDragging in one go, so this is the other way to set it.
     */
    public void setDrag(boolean b) {
        isDragging = b;
    }

    /**
     * Takes effect from the next press, when the timer is posted.
     */
    public void setDragResponseMs(long dragResponseMs) {
        this.dragResponseMs = dragResponseMs;
    }

    /**
     * Receives the adapter positions of the dragged item and of the item under the drop point.
     */
    public interface OnItemChangeListener {
        void onItemSwap(int from, int to);
    }

    /**
     * Receives the code chosen by pageChangeRunnable: 86 past the left edge, 85 past the right
     * edge, 0 between them.
     */
    public interface OnHorizontalChangePageListener {
        void onChangePage(int keyCode);
    }

    public interface OnFlingListener {
        /**
         * @param from     滑动的起始位置
         * @param to       滑动的结束位置
         * @param gestures 滑动的手势：0 上，1 下，2 左，3 右
         * @param distance 滑动的距离
         */
        void onFling(float[] from, float[] to, int gestures, float distance);
    }

    /**
     * Called with the pressed item view when the long press fires, before the overlay is shown.
     */
    public interface OnLongPressListener {
        void onLongClick(View view);
    }
}
