/*
 * Shows one shared overlay button that opens the GridePan main panel when tapped. applyStartWay
 * compares the chosen start way with the mainStartWays_value array. It then builds the window
 * params and a single image child for one of two placements: over a stored navigation-bar rect, or
 * as a square floating button. It hands the view to SafeWindowManager. While attached, the
 * instance listens on EventBus so it can re-place itself when the orientation changes and show or
 * hide itself with the navigation bar. When the merge preference is on, onTouchEvent runs its own
 * tap and 1.5 second long-press detection instead of FloatButton's handling.
 */
package com.altetor.xumijie.view.contracts;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.preference.PreferenceManager;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.VibrateUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.GridePan;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainControlButton extends FloatButton implements FloatItem {

    /**
     * Lazily created shared instance. The first context passed to getInstance2 is the one it
     * keeps.
     */
    private static MainControlButton instance2;
    /**
     * Holds the literal string "null" until applyStartWay has run. onReceiveMsg0 checks for it
     * before re-placing the button.
     */
    private String startWay = "null";
    /**
     * Set by performLongClick so that the following ACTION_UP is consumed instead of also counting
     * as a tap.
     */
    private boolean longPressed = false;
    /**
     * Set on every ACTION_MOVE, even one inside the touch slop, so any move before ACTION_UP stops
     * the gesture from counting as a tap.
     */
    private boolean moved2 = false;
    /**
     * Raw screen coordinates of the last ACTION_DOWN. ACTION_MOVE measures its distance from this
     * point.
     */
    private float downRawX2;
    private float downRawY2;
    private Handler handler2;
    private LongPressTask longPressTask;

    public MainControlButton(Context context) {
        super(context);
    }
    
    /**
     * Later calls return the existing instance whatever context they pass.
     */
    public static MainControlButton getInstance2(Context context) {
        if(instance2 == null) {
            instance2 = new MainControlButton(context);
        }
        return instance2;
    }

    /**
     * The panel is shown with the activity context from ContextHolder, not the given one. Without
     * an activity context, only the AccessibilityNotOpen toast appears. Any exception is logged,
     * not rethrown.
     */
    private static void openMainPanel(Context context) {
        try{
            Context activity = ContextHolder.getInstance().getActivityContext();
            if (activity != null){
                GridePan.getInstance(activity).show();
            } else {
                Toast.makeText(context, context.getString(R.string.AccessibilityNotOpen), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtils.error("MainControlButton",LogUtils.getStackTrace(e));
        }
    }

    /**
     * Stores the way so an orientation change can replay it. Each call replaces the image child
     * with a new one. For any way other than the entries at index 1 or 2, w, h, x and y stay 0 and
     * no image is set.
     */
    public void applyStartWay(String way) {
        startWay = way;
        final WindowManager.LayoutParams createOverlayParams = OverlayParams.createOverlayParams();
        // not focusable, not touch modal, laid out over the whole screen
        createOverlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        String[] stringArray = getContext().getResources().getStringArray(R.array.mainStartWays_value);
        AppCompatImageView appCompatImageView = new AppCompatImageView(getContext());
        int w = 0,h = 0,x = 0,y = 0;
        if(stringArray[1].equals(way)) {
            // The list is expected to hold the landscape rect at index 0 and the portrait rect at
            // index 1, as the orientation branches below read them.
            ArrayList<Rect> dataList = ListStorage.loadParcelableList(FileUtil.getStorageDirectory(getContext()) + "/other/navigation_rect.data", new Rect());
            if(dataList.size() == 0){
                Toast.makeText(
                    getContext(),
                    R.string.not_find_navigation_bar,
                    Toast.LENGTH_SHORT
                ).show();
                return;
            }
            Rect rect1;;
            if(ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                rect1 = dataList.get(1);
                this.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            } else if(ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE){
                rect1 = dataList.get(0);
                this.setGravity(Gravity.CENTER);
            } else {
                // Orientations other than portrait and landscape leave the button unplaced.
                return;
            }
            if (rect1 == null) return;
            // The window takes the full rect size, while x and y later become the child's width
            // and height, so the image fills a third of the rect each way. For a 150x900 rect the
            // child is 50x300.
            w = rect1.width();h = rect1.height();x = rect1.width()/3;y = rect1.height()/3;
            appCompatImageView.setImageDrawable(ContextCompat.getDrawable(
                getContext(),
                R.drawable.ic_mainfloatbutton_mofang_navigationbar
            ));
            // A rect starting left of x = 500 is shifted left by the navigation bar height. For
            // example, left 0 with a bar height of 120 gives x = -120. Otherwise the rect's left
            // edge is used as is.
            if(rect1.left < 500) {
                createOverlayParams.x = rect1.left - ScreenUtils.getNavigationBarHeight(getContext());
            } else {
                createOverlayParams.x = rect1.left;
            }
            createOverlayParams.y = rect1.top;
        } else if(stringArray[2].equals(way)) {
            createOverlayParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // One side is a seventh of the window width. For a width of 1080 that is 154, which
            // becomes w, h and both child dimensions below, giving a square window.
            h = ScreenUtils.getWindowWidth(getContext())/7;
            boolean isSelectDrawable = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getString(R.string.float_button_select_drawable_key), false);
            String path = getContext().getExternalFilesDir(null).getPath()+"/image/floatButtonDrawable.png";
            // The user image is used only when the preference is on and the file exists. Otherwise
            // the built-in colour drawable is used.
            if(isSelectDrawable) {
                File file = new File(path);
                if(file.exists()) {
                    appCompatImageView.setImageURI(Uri.fromFile(file));
                } else {
                    appCompatImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mainfloat_button_color));
                }
            } else {
                appCompatImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mainfloat_button_color));
            }
            // The window is placed one side-length in from the first screen dimension and 100 px
            // above half the second. For a 1080x2340 screen that is x = 926, y = 1070.
            createOverlayParams.x = ScreenUtils.getScreenSize(getContext())[0] - ScreenUtils.getWindowWidth(getContext())/7;
            createOverlayParams.y = ScreenUtils.getScreenSize(getContext())[1]/2 - 100;
            createOverlayParams.windowAnimations = android.R.style.Animation_Translucent;
            this.setGravity(Gravity.CENTER);
            x = h;
            y = x;
            w = y;
        }
        createOverlayParams.width = w;
        createOverlayParams.height = h;
        if(getChildCount() > 0) {
            removeAllViews();
        }
        // This addView overload takes width and height, so x and y here size the image child, not
        // position it.
        addView(appCompatImageView,x,y);
        // The callback given to SafeWindowManager re-applies the same params through
        // updateViewLayout on the main looper.
        SafeWindowManager.getDefaultInstance().addViewWithHandler(this, createOverlayParams, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                SafeWindowManager.getDefaultInstance().updateViewLayout(MainControlButton.this, createOverlayParams);
                return false;
            }
        }));
    }

    @Override
    public void setSize(int p, int d) {
        ViewGroup.LayoutParams layoutParams;
        // A zero size means "derive it": the window width divided by d. For example, 1080 / 6
        // gives a 180x180 square.
        if(p == 0) {
            p = ScreenUtils.getWindowWidth(getContext()) / d;
        }
        layoutParams = new ViewGroup.LayoutParams(
                p,
                p
        );
        setLayoutParams(layoutParams);
    }

    @Override
    public ViewParent getParentj() {
        return getParent();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The EventBus subscription exists only while attached, matching the unregister in
        // onDetachedFromWindow.
        EventMessage.register(this);
        this.setTouchEventEnable(false);
        // Touch handling is reset to off on every attach, so a long-press toggle does not carry
        // over a re-add.
        buttonHideEnable = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventMessage.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg0(EventMessage msg) {
        // Rerunning applyStartWay reads the rect or size for the new orientation. It is skipped if
        // no start way was ever applied.
        if("orientation_changed_from_accessibility_service".equals(msg.getMessage())) {
            if(!"null".equals(startWay)) {
                applyStartWay(startWay);
            }
        }
        if ("message_novigationbar_is_shown".equals(msg.getMessage())) {
            if(this.getVisibility() == GONE) {
                this.setVisibility(VISIBLE);
            }
        }
        if ("message_novigationbar_is_hiden".equals(msg.getMessage())) {
            if(this.getVisibility() == VISIBLE) {
                this.setVisibility(GONE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The preference is read on every event, so switching it takes effect on the next touch
        // without reattaching.
        boolean mergedWithExtractor = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getString(R.string.float_button_merge_fluent_function_to_main_control_button_key), false);
        if(!mergedWithExtractor) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each ACTION_DOWN starts a fresh timer; if it fires before ACTION_UP,
                // performLongClick runs.
                schedulePressTimer();
                longPressed = false;
                moved2 = false;
                downRawX2 = event.getRawX();
                downRawY2 = event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelPressTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                moved2 = true;
                // A finger held still jitters a little; only a move past the touch slop cancels.
                if (Math.hypot(event.getRawX() - downRawX2, event.getRawY() - downRawY2) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    cancelPressTimer();
                }
                break;
            case MotionEvent.ACTION_UP:
                cancelPressTimer();
                // A quick tap with no move opens the panel. After a long press, the ACTION_UP is
                // swallowed. A moved, non-long-press gesture falls through to FloatButton.
                if (!longPressed && !moved2) {
                    performClick();
                    return true;
                } else if (longPressed) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void schedulePressTimer() {
        // A new task and handler are made on every ACTION_DOWN. cancelPressTimer only removes the
        // most recent pair.
        longPressTask = new LongPressTask();
        handler2 = new Handler(Looper.getMainLooper());
        handler2.postDelayed(longPressTask, 1500L); // 1.5秒
    }

    private void cancelPressTimer() {
        // Both must exist because ACTION_CANCEL or ACTION_MOVE can arrive before any ACTION_DOWN
        // has scheduled a timer.
        if (longPressTask != null && handler2 != null && HandlerCompat.hasCallbacks(handler2, longPressTask)) {
            handler2.removeCallbacks(longPressTask);
        }
    }

    protected class LongPressTask implements Runnable {
        @Override
        public void run() {
            performLongClick();
        }
    }

    @Override
    public boolean performClick() {
        openMainPanel(getContext());
        return true;
    }

    @Override
    public boolean performLongClick() {
        // Each long press flips FloatButton's touch-event flag, then vibrates for 100 ms.
        if (isTouchEventEnable()) {
            this.setTouchEventEnable(false);
        } else {
            this.setTouchEventEnable(true);
        }
        longPressed = true;
        VibrateUtils.vibrate(getContext(), 100L);
        return super.performLongClick();
    }

    @Override
    public void setImageResource(int resId) {
        // Each call adds another vertically centred, wrap-content image child. Children already
        // present stay in place.
        AppCompatImageView view = new AppCompatImageView(this.getContext());
        view.setImageResource(resId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(view, params);
    }

    @Override
    public void setTransitionNamej(String transitionName) {
        this.setTransitionName(transitionName);
    }

    /**
     * Removal happens while the button is in a window, also when the navigation bar message has
     * hidden it.
     */
    public void removeFromWindow() {
        if(getParent() != null) {
            SafeWindowManager.getDefaultInstance().removeView(this);
        }
    }
}
