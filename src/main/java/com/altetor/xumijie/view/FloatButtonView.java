/*
 * Floating button shown in its own overlay window that the user can drag, tap or throw away. Touch
 * events drive everything. A drag moves the window by the finger's raw-coordinate delta, and near
 * the bottom of the screen it puts up a separate trash overlay. Resting inside the trash zone for
 * 700 ms turns the trash red and sets a flag. On release, a tap becomes a click. A drag instead
 * hides the trash, may snap the button to an edge, and removes the button's window if it was
 * dropped on a red trash. The move and snap code work on the WindowManager.LayoutParams that
 * show() gives the button.
 */
package com.altetor.xumijie.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.R;

public abstract class FloatButtonView extends RelativeLayout {

    private final static String logTag = FloatButtonView.class.getSimpleName();
    /**
     * Bound to the looper of the thread running the constructor and left null when that thread has
     * none, in which case the dwell task is never scheduled.
     */
    private Handler mainHandler;
    /**
     * Set by TrashHighlightTask after the dwell and read on release: only a true value lets a drop
     * on the trash remove the button.
     */
    private boolean highlighted = false;
    private LinearLayout closeContainer;    // 垃圾箱容器View
    /**
     * Both are updated after every move step, so each ACTION_MOVE applies only the distance since
     * the previous event.
     */
    private int lastRawX;   // 按下按钮后记录的横坐标
    private int lastRawY = 0;

    /**
     * Reset on ACTION_DOWN. On release it decides between tap and drag, and it also gates clearing
     * the highlight when the finger leaves the trash zone.
     */
    private boolean moved = false;  // 是否移动过
    /**
     * When false, move events are refused before anything moves and release skips the edge snap.
     */
    private boolean canMove = true; // 是否能移动
    private boolean floating = false;

    /**
     * When true, stickToEdge returns at once whatever the preference says.
     */
    private boolean canNotAdsorb = false;
    private TrashHighlightTask highlightTask;

    public FloatButtonView(Context context) {
        super(context);
        init();
    }

    private void init() {
        Looper myLooper = Looper.myLooper();
        if (null != myLooper) {
            mainHandler = new Handler(myLooper);
        }
        highlightTask = new TrashHighlightTask();
        // The trash container is built once here and reused; showTrash and hideTrash only attach
        // and detach it.
        closeContainer = new LinearLayout(getContext());

        // 创建一个代表关闭的按钮，并添加到 container 中
        AppCompatImageView closeImageView = new AppCompatImageView(getContext());
        closeImageView.setImageDrawable(getContext().getDrawable(android.R.drawable.ic_menu_delete));
        closeContainer.setGravity(Gravity.CENTER);
        closeContainer.addView(closeImageView);
    }

    private void showTrash() {
        // Example: portrait, 1080x2400, navSpace 160 gives a rect from (0,2240) to (1080,2400), so
        // the trash window is a 1080x160 strip at the bottom.
        Rect matchRect = getLajitongRect();

        // 创建一个 LayoutParams 并设置到 container 对象中。
        WindowManager.LayoutParams lp = OverlayParams.createOverlayParams();
        lp.height = matchRect.height();
        lp.width = matchRect.width();
        lp.x = matchRect.left;
        lp.y = matchRect.top;
        // NOT_TOUCHABLE makes the trash window ignore touches, which then go to the windows
        // beneath it; NOT_FOCUSABLE keeps key input away from it.
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Each fresh show resets the tint to green, clearing any red left from an earlier drag.
        tintCloseContainer(Color.GREEN);
        SafeWindowManager.getDefaultInstance().addView(closeContainer, lp);
    }

    private void hideTrash() {
        // Called whether or not the trash is showing, for example twice on a drag release; any
        // exception from the removal is caught and logged.
        try {
            SafeWindowManager.getDefaultInstance().removeViewImmediate(closeContainer);
        } catch (Exception e) {
            LogUtils.error(logTag, LogUtils.getStackTrace(e));
        }
    }

    private void tintCloseContainer(int color) {
        if (null != closeContainer) {
            // Returns without tinting if the image view was never added.
            if (closeContainer.getChildCount() == 0) {
                return;
            }
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(color);
            // Alpha 100 of 255 keeps the tint see-through; from API 23 it is drawn over the icon
            // as a foreground, below that behind it as a background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 带黑色透明背景染色
                colorDrawable.setAlpha(100);
                closeContainer.setForeground(colorDrawable);
            } else {
                colorDrawable.setAlpha(100);
                closeContainer.setBackground(colorDrawable);
            }
        }
    }

    /**
     * Builds the trash hit zone along the navigation bar edge: the bottom in portrait, the right
     * side in landscape. Rect takes left, top, right, bottom, so x and y are the near corner and
     * the screen's real width and height the far corner.
     */
    private Rect getLajitongRect() {
        int[] realSize = ScreenUtils.getRealSize(getContext());
        int realWidth = realSize[0];
        int realHeight = realSize[1];
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        boolean navGone = !ScreenUtils.hasNavigationBar(getContext());
        int navSpace = ScreenUtils.getNavigationBarHeight(getContext());
        // With no navigation bar, or one under 80 px, the zone is 160 px deep, so it never shrinks
        // to a sliver.
        if ( navGone| (navSpace < 80) ) {
            navSpace = 160;
        }

        if (ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            y = realHeight - navSpace;
            height = realHeight;
            x = 0;
            width = realWidth;
        } else if (ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: landscape 2400x1080 with a 130 px bar gives x = 2270, so the zone covers
            // the right 130 px over the full height.
            y = 0;
            height = realHeight;
            x = realWidth - navSpace;
            width = realWidth;
        }
        // Any other orientation value leaves all four at 0, an empty rect that contains no point.
        return new Rect(x, y, width, height);
    }

    public void hide() {
        // The ball is only hidden, not removed, so show() can make it visible again.
        if (isAttachedToWindow()) {
            setVisibility(GONE);
        }
    }

    private void checkTrashHover(int x, int y) {
        try {
            // Example: real height 2400 gives h = 1800, so the trash appears once the finger is in
            // the bottom quarter.
            int h = (ScreenUtils.getRealHeight(getContext()) / 4) * 3;
            Rect lajitongRect = getLajitongRect();

            // 检查悬浮球拖动时候是否需要显示垃圾箱
            // The trash is added, green, only while it is not on screen, so a red highlight stays.
            if (y > h) {
                if (closeContainer.getParent() == null) {
                    showTrash();
                }
            } else {
                hideTrash();
            }

            // 悬浮球是否置于垃圾箱
            if (lajitongRect.contains(x, y)) {
                if (null != mainHandler) {
                    mainHandler.removeCallbacks(highlightTask);
                    mainHandler.postDelayed(highlightTask, 700);
                }
            } else {
                // 是否需要取消高亮
                if (moved) {
                    mainHandler.removeCallbacks(highlightTask);
                    highlighted = false;
                }
            }
        } catch (Exception e) {
            LogUtils.error(logTag, LogUtils.getStackTrace(e));
        }
    }

    /**
     * Both toggles are read fresh on every release, so a settings change applies to the next drag.
     */
    private boolean getStickOnAnimCustomEnable(){
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getString(R.string.float_button_stick_on_key), false);
    }

    private boolean getStickOnAnimHalfCustomEnable(){
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getString(R.string.float_button_stick_on_half_key), false);
    }

    private void stickToEdge(float x, float y) {
        // 拖动结束后将悬浮球吸附到屏幕边缘
        // 二级开关
        if( isCanNotAdsorb() | !getStickOnAnimCustomEnable())
            return;

        // Only a button living in its own overlay window can be snapped; otherwise nothing
        // changes.
        if (getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams wlp2 = (WindowManager.LayoutParams) getLayoutParams();

            // Example: if 200 dp is 600 px, a release at y 500 snaps to the top edge and keeps x,
            // while at y 900 the x position picks the side.
            if (y <= ScreenUtils.dpToPx(getContext(), 200.0F)) {
                if(getStickOnAnimHalfCustomEnable())
                    wlp2.y = -getHeight() / 2;
                else
                    wlp2.y = 0;
            } else {
                // 悬浮窗口坐标以左上角为基准
                if (x >= ScreenUtils.getScreenWidth(getContext()) / 2.0) {
                    // 允许一半隐藏
                    if(getStickOnAnimHalfCustomEnable())
                        wlp2.x = ScreenUtils.getScreenWidth(getContext()) - getWidth() / 2;
                    else
                        wlp2.x = ScreenUtils.getScreenWidth(getContext()) - getWidth();
                } else {
                    // Example: 1080 px wide with a 150 px button: a release at x 700 goes to 930,
                    // or 1005 with half hiding; at x 300 it goes to 0, or -75.
                    if(getStickOnAnimHalfCustomEnable())
                        wlp2.x = -(getWidth() / 2);
                    else
                        wlp2.x = 0;
                }
            }

            // The new position only takes effect once the params are passed back through the
            // window manager.
            SafeWindowManager.getDefaultInstance().updateViewLayout(this, wlp2);
        }
    }

    private void handleTrashDrop(int x, int y) {
        try {
            // A dwell still pending at the drop must not mark a later tap as a drop on the trash.
            if (null != mainHandler) {
                mainHandler.removeCallbacks(highlightTask);
            }
            Rect lajitongRect = getLajitongRect();
            // 是否在触发区域内
            if (lajitongRect.contains(x, y)) {
                if (highlighted) {
                    // The button's window is removed only when the trash already turned red; a
                    // quick drop only hides the trash.
                    SafeWindowManager.getDefaultInstance().removeViewImmediate(this);
                    highlighted = false;
                }
                hideTrash();
            }
        } catch (Exception e) {
            LogUtils.error(logTag, LogUtils.getStackTrace(e));
        }
    }

    public void show() {
        // A hidden button is made visible again at its old place; otherwise a new window is added.
        if( (getVisibility() == GONE) | (getVisibility() == INVISIBLE)){
            setVisibility(VISIBLE);
            return;
        }
        // 创建一个 LayoutParams 并将悬浮按钮本身添加到窗口中
        WindowManager.LayoutParams lp = OverlayParams.createOverlayParams();
        // Example: shortest side 1080 gives a 154 px square at x = screen width - 154, and on a
        // 2400 px tall screen y = 2400 / 3 * 2 = 1600.
        int i = ScreenUtils.getShortestSide(getContext()) / 7;
        lp.height = i;
        lp.width = i;
        lp.x = ScreenUtils.getScreenWidth(getContext()) - lp.width;
        lp.y = ScreenUtils.getRealHeight(getContext()) / 3 * 2;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // NOT_TOUCH_MODAL lets touches outside the button reach the windows behind it.
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        SafeWindowManager.getDefaultInstance().addView(this, lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    // 悬浮球在垃圾箱区域停留后将其染红并标记为可移除
    private class TrashHighlightTask implements Runnable {
        private final String logTag = TrashHighlightTask.class.getSimpleName();

        @Override
        public void run() {
            try {
                tintCloseContainer(Color.RED);
                // handleTrashDrop reads this flag to decide whether the drop removes the button.
                highlighted = true;
            } catch (Exception e) {
                LogUtils.error(logTag, LogUtils.getStackTrace(e));
            }
        }
    }

    public boolean getCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public boolean getFloatingstate() {
        return floating;
    }

    public void setFloatingState(boolean state) {
        this.floating = state;
    }

    public boolean isCanNotAdsorb() {
        return canNotAdsorb;
    }

    public void setCanNotAdsorb(boolean canNotAdsorb) {
        this.canNotAdsorb = canNotAdsorb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are relative to the screen, so they stay consistent while the window
        // under the finger moves.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                lastRawX = rawX;
                lastRawY = rawY;
                moved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Any move event marks the gesture as a drag, so the release will not click.
                moved = true;
                if (canMove) {
                    // Example: last (500, 800), now (510, 790): the window shifts by +10 and -10,
                    // and the current point becomes the new reference.
                    int xOffset = rawX - lastRawX;
                    int yOffset = rawY - lastRawY;
                    LogUtils.debug("天下", "X:" + (xOffset));
                    LogUtils.debug("天下", "Y:" + (yOffset));
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
                    params.x += xOffset;
                    params.y += yOffset;
                    SafeWindowManager.getDefaultInstance().updateViewLayout(this, params);
                    lastRawX = rawX;
                    lastRawY = rawY;
                    // The trash checks use the finger's position, not the window's corner.
                    checkTrashHover(rawX, rawY);
                } else {
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
                // 点击
                if (!moved) {
                    // 调用点击事件
                    performClick();
                } else {
                    // 隐藏关闭容器
                    hideTrash();
                }
                // 额外移动效果
                if (canMove) {
                    // Snapping runs before the drop check, so a drop that removes the window still
                    // gets its position updated first.
                    stickToEdge(event.getRawX(), event.getRawY());
                }
                // 移除悬浮窗口
                handleTrashDrop(rawX, rawY);
                break;
            default:
                LogUtils.debug("天下", "没有移动了");
                break;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }
}
