/*
 * Shows a progress toast in a full-screen overlay window that takes no touches or focus.
 * Construction adds the overlay, and show() adds a ProgressView to it. After a one-millisecond
 * post, the view is centered, faded in and slid down to just below topMargin. Calls to
 * startProgress, onSuccess and dismiss made before that post runs are held in one deferred slot;
 * after it they act only while attached is true. Success and progress both schedule an exit two
 * seconds later on the calling thread's looper. The exit's end removes the view and the overlay
 * unless show ran again meanwhile.
 */
package com.altetor.gglibrary.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.gglibrary.window.WindowUtils;

public class ProgressToast {
    private ProgressView progressView;
    private String text = "";
    private View overlayLayout;
    private ViewGroup container;
    private int topMargin = 0;
    /**
     * Set by show() and never cleared, so every layout pass after a show runs the entrance.
     */
    private boolean showRequested = false;
    /**
     * Holds only the latest call made before layout: startProgress then onSuccess before layout
     * leaves only onSuccess to run.
     */
    private Runnable deferred;
    private boolean laidOut = false;
    private boolean visible = false;
    /**
     * True from attachView until animateOut starts; gates startProgress, onSuccess and dismiss,
     * and tells the exit listener whether a new show happened.
     */
    private boolean attached = false;

    public ProgressToast(Context passedContext) {
        initViews(passedContext);
    }

    private void attachView() {
        // Removes any ProgressView left from an earlier show and clears laidOut, so calls made
        // before the new layout pass are kept as deferred.
        detachViews();
        attached = true;
        // WRAP_CONTENT lets the view measure itself, so getWidth and getHeight in the posted
        // runnable give its real size.
        container.addView(progressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressView.setAlpha(0.0f);
        // Position the view above its final place once the container has been laid out
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: container width 1080 and view width 600 give startX 240; height 120 and
                // topMargin 1500 give startY 1380.
                int availableWidth = container.getWidth();
                int startX = (availableWidth - progressView.getWidth()) / 2;
                progressView.setX(startX);
                int startY = -progressView.getHeight();
                startY += topMargin;

                progressView.setY(startY);

                laidOut = true;

                // A dismiss, onSuccess or startProgress made before layout runs after the entrance.
                if (showRequested) {
                    animateIn();
                }
                // Runs after animateIn has started; the deferred method sees laidOut true and acts
                // this time.
                if (deferred != null) {
                    deferred.run();
                }
            }
        }, 1);
    }

    private void detachViews() {
        // Starts at the child count, where getChildAt returns null so the instanceof test fails.
        // Walking backwards keeps each removal from shifting indices not yet visited.
        int index = container.getChildCount();
        while (index >= 0) {
            if (container.getChildAt(index) instanceof ProgressView) {
                ((ProgressView) container.getChildAt(index)).release();
                container.removeViewAt(index);
            }
            index--;
        }
        laidOut = false;
        deferred = null;
    }

    private void initViews(Context passedContext) {
        progressView = new ProgressView(passedContext);

        overlayLayout = new LinearLayout(passedContext);
        WindowManager.LayoutParams targetParams = new WindowManager.LayoutParams();
        WindowUtils.setOverlayLayoutType(targetParams);
        // Not focusable and not touchable let key and touch input reach whatever lies under the
        // full-screen overlay; show-when-locked keeps it over the lock screen.
        targetParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        targetParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        targetParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        targetParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        targetParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        targetParams.gravity = Gravity.START | Gravity.TOP;
        targetParams.format = PixelFormat.TRANSPARENT;
        targetParams.x = 0;
        targetParams.y = 0;
        try {
            container = (ViewGroup) overlayLayout;
        } catch (Exception e) {
            LogUtils.e("ddddd", "sss:", e);
        }

        // The overlay window is added here at construction, before show() is called.
        SafeWindowManager.getDefaultInstance().addView(overlayLayout, targetParams);
    }

    public static ProgressToast create(Context passedContext, String text) {
        ProgressToast toast = new ProgressToast(passedContext);
        toast.setText(text);
        toast.setProgressColor(Color.rgb(169, 70, 255));
        // Integer division comes first: a screen height of 2001 gives 500 * 3 = 1500.
        toast.setTopMargin((ScreenUtils.getScreenHeight(passedContext) / 4) * 3);
        toast.setBorderColor(Color.LTGRAY);
        return toast;
    }

    private void animateIn() {
        progressView.reset();
        int availableWidth = container.getWidth();
        int startX = (availableWidth - progressView.getWidth()) / 2;
        progressView.setX(startX);

        progressView.setAlpha(0.0f);

        // The slide starts one view height above topMargin and ends 25 pixels below it. The
        // animate() chain clears the listener and start delay left by animateOut on the view's
        // animator, so the entrance's end does not run the exit cleanup.
        int startY = -progressView.getHeight();

        startY += topMargin;
        progressView.setY(startY);

        // Fade in while sliding down to the target position
        progressView.animate()
                .alpha(1.0f)
                .y(topMargin + 25)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null)
                .setDuration(300L)
                .setStartDelay(0L)
                .start();
        visible = true;
    }

    private void scheduleAutoDismiss() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            // Bound to the calling thread's looper; on a thread without one, no auto-dismiss is
            // scheduled.
            Handler handler = new Handler(looper, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    animateOut(1);

                    return false;
                }
            });
            // The callback ignores the message code and always starts the exit with a 1 ms delay.
            handler.sendEmptyMessageDelayed(98, 2000);
        }

    }

    private void animateOut(int passedStartDelay) {
        // Cleared before the animation starts, so a second dismiss or onSuccess during the exit
        // does nothing.
        attached = false;
        progressView.animate()
                .setStartDelay(passedStartDelay)
                .alpha(0.0f)
                .y(-progressView.getHeight() + topMargin)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300L)
                .setListener(new android.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        // Remove the overlay only if the toast was not shown again meanwhile
                        if (!attached) {
                            detachViews();

                            SafeWindowManager.getDefaultInstance().removeViewImmediate(overlayLayout);
                        }
                    }
                })
                .start();
        visible = false;
    }

    public void onSuccess() {
        // Before the first layout pass the call is kept and made once the layout has run.
        if (!laidOut) {
            // Re-enters this same method from the layout runnable, when laidOut is true.
            deferred = this::onSuccess;
            return;
        }
        if (attached) {
            progressView.showSuccess();
            LogUtils.debug("lt", "sucess  is  runxxx");
            scheduleAutoDismiss();
        }
    }

    public void startProgress() {
        if (!laidOut) {
            deferred = this::startProgress;
            return;
        }
        if (attached) {
            progressView.startProgress();
            // Starting progress also schedules the two-second auto-dismiss, just as success does.
            scheduleAutoDismiss();
        }

    }

    public void dismiss() {
        if (!laidOut) {
            deferred = this::dismiss;
            return;
        }
        // After an exit has begun, attached is false and the call is ignored.
        if (attached) {
            animateOut(0);
        }
    }

    public ProgressToast setBorderColor(int passedColor) {

        progressView.setBorderColor(passedColor);


        return this;
    }

    public ProgressToast setProgressColor(int passedColor) {

        progressView.setProgressColor(passedColor);

        return this;
    }

    public ProgressToast setText(String passedText) {
        text = passedText;
        progressView.setText(text);
        return this;
    }

    public ProgressToast setTopMargin(int passedTopMargin) {
        topMargin = passedTopMargin;
        return this;
    }

    /**
     * Each show detaches any earlier ProgressView and restarts the layout pass, discarding a
     * deferred call.
     */
    public ProgressToast show() {
        showRequested = true;
        attachView();

        return this;
    }

    /**
     * Shows at once, then after delayMillis sends passedWhat: 0 dismisses, 1 reports success, 2
     * starts progress, and any other value does nothing.
     */
    public void showDelayed(long delayMillis, int passedWhat) {
        show();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            Handler handler = new Handler(looper, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    int what = msg.what;
                    if (what == 0) {
                        dismiss();
                    }
                    if (what == 1) {
                        LogUtils.debug("lt", "sucess  is  run");
                        onSuccess();
                    }
                    if (what == 2) {
                        startProgress();
                    }
                    return false;
                }
            });
            // Needs a looper on the calling thread; without one only the immediate show happens.
            handler.sendEmptyMessageDelayed(passedWhat, delayMillis);
        }
    }
}
