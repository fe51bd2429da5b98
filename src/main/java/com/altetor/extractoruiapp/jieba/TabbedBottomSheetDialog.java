/*
 * Shows an overlay bottom-sheet dialog with three tabs, whose pages come from a CardPagerAdapter
 * fed the captured words, bitmap and package name. The constructor runs setupContent, which
 * configures the window and inflates the content. It also wires the tabs to the pager, installs a
 * PlusBottomSheetBehavior whose top changes resize the pager, and routes the close button through
 * back handling. The hidden and hiding flags tell hide() apart from a real close: on dismiss,
 * handleClosed runs closeListener only when hiding is false. EventBus registration happens in
 * onStart and unregistration in cancel, and a matching message hides the dialog.
 */
package com.altetor.extractoruiapp.jieba;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.altetor.extractoruiapp.ActionCallback;
import com.altetor.extractoruiapp.ColorIds;
import com.altetor.extractoruiapp.LayoutIds;
import com.altetor.extractoruiapp.ViewIds;
import com.altetor.extractoruiapp.view.CardPagerAdapter;
import com.altetor.extractoruiapp.view.PlusBottomSheetBehavior;
import com.altetor.extractoruiapp.view.PlusBottomSheetDialog;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.WindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabbedBottomSheetDialog extends PlusBottomSheetDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {

    /**
     * Inflated at most once; setupContent reuses it when it is already set.
     */
    private View contentView;

    private View bottomSheetView;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    /**
     * Run by handleClosed on dismiss, unless hide() has set hiding first; may stay null.
     */
    private ActionCallback closeListener;

    /**
     * Set by hide(), cleared by show() and handleClosed; read only through isHidden.
     */
    private boolean hidden;

    /**
     * The order fixes tab positions: index 0, 1 and 2 here are the pages selectTab and the adapter
     * use.
     */
    private final String[] tabTitles = {"文字", "图片", "应用"};

    /**
     * True between hide() and the next show() or dismiss; suppresses the close callback in
     * handleClosed.
     */
    private boolean hiding = false;

    /**
     * setupContent reads it while the constructor runs, when the caller's context argument is
     * still strongly held.
     */
    private final WeakReference<Context> contextRef;


    public TabbedBottomSheetDialog(Context context, ArrayList<String> words, Bitmap bitmap, String capturedPackage) {
        super(context);
        this.contextRef = new WeakReference<>(context);
        setupContent(words, bitmap, capturedPackage);
    }

    /**
     * When dismissible, accessibility services see ACTION_DISMISS on view, and performing it calls
     * cancel(), which also unregisters from EventBus. Any other action, or any action when not
     * dismissible, goes to the default handling.
     */
    private void applyDismissDelegate(View view, boolean dismissible) {
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat nodeInfo) {
                super.onInitializeAccessibilityNodeInfo(view, nodeInfo);
                if (dismissible) {
                    nodeInfo.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
                    nodeInfo.setDismissable(true);
                    return;
                }
                nodeInfo.setDismissable(false);
            }

            @Override
            public boolean performAccessibilityAction(View view, int action, Bundle bundle) {
                if (action != AccessibilityNodeInfoCompat.ACTION_DISMISS || !dismissible) {
                    return super.performAccessibilityAction(view, action, bundle);
                }
                cancel();
                return true;
            }
        });
    }

    /**
     * The flags are reset on every call, whatever their values, so the next dismiss is treated as
     * a real close.
     */
    private void handleClosed() {
        if (!isHiding()) {
            if (closeListener != null) {
                LogUtils.log("OnDialogClosed", "go back!");
                closeListener.execute();
            }
        }
        setHidden(false);
        setHiding(false);
    }

    /**
     * Sizes the pager to sheetHeight minus the tab strip minus the navigation bar. A bar under 100
     * px is replaced by a fixed 190. From setupContent, the views are not laid out yet, so
     * tabLayout.getHeight() is 0. With 1100 and a 130 px bar that gives 970, and with an 80 px bar
     * it gives 910.
     */
    private void adjustPagerHeight(int sheetHeight) {
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        if (ScreenUtils.hasNavigationBar(getContext())) {
            layoutParams.height = (sheetHeight - tabLayout.getHeight()) - ScreenUtils.getNavigationBarHeight(getContext());
            if (ScreenUtils.getNavigationBarHeight(getContext()) < 100) {
                layoutParams.height = sheetHeight - tabLayout.getHeight() - 190;
            }
            LogUtils.log("BottomSheetDialog.class", "has navbar");
            LogUtils.log("BottomSheetDialog.class", " navbar height:" + ScreenUtils.getNavigationBarHeight(getContext()));
        } else {
            LogUtils.log("BottomSheetDialog.class", "has no navbar");
            layoutParams.height = sheetHeight - tabLayout.getHeight();
        }
        viewPager.setLayoutParams(layoutParams);
    }

    /**
     * super.cancel() dismisses the dialog, so onDismiss and handleClosed run as part of it;
     * unregistering follows.
     */
    public void cancel() {
        super.cancel();
        EventBus.getDefault().unregister(this);
        LogUtils.log("EventBus", "解绑");
    }

    /**
     * super.hide() hides the window without dismissing it. Setting hiding keeps a later dismiss
     * from firing closeListener until show() clears the flag.
     */
    public void hide() {
        super.hide();
        setHidden(true);
        setHiding(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupContent(ArrayList<String> words, Bitmap bitmap, String capturedPackage) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            WindowUtils.setOverlayLayoutType(attributes);
            window.setTitle(TabbedBottomSheetDialog.class.getSimpleName());
            window.setAttributes(attributes);
            // Zero dim leaves whatever is behind the overlay undarkened.
            window.setDimAmount(0.0f);
        }
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(LayoutIds.tabbedSheetDialog, null);
        }
        setContentView(contentView);
        setOnDismissListener(this);
        setOnCancelListener(this);
        setOnKeyListener(this);
        // The parent exists only after setContentView above; the cast assumes the appcompat
        // content frame holds it.
        ContentFrameLayout contentFrameLayout = (ContentFrameLayout) contentView.getParent();
        contentFrameLayout.setBackgroundColor(ContextCompat.getColor(contextRef.get(), ColorIds.sheetBackground));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentFrameLayout.getLayoutParams();
        // The frame is pinned to the bottom end and stretched to full height, so the sheet can
        // grow upward inside it.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentFrameLayout.setLayoutParams(layoutParams);
        bottomSheetView = contentView.findViewById(ViewIds.bottomSheet);
        Objects.requireNonNull(bottomSheetView, "bottomSheetView is null");
        tabLayout = contentView.findViewById(ViewIds.tabs);
        viewPager = contentView.findViewById(ViewIds.viewPager);
        View closeButton = contentView.findViewById(ViewIds.closeButton);
        applyDismissDelegate(contentView, true);
        for (String title : tabTitles) {
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLayout.setupWithViewPager(viewPager, false);
        CardPagerAdapter cardPagerAdapter = new CardPagerAdapter(getContext(), Arrays.asList(tabTitles));
        cardPagerAdapter.setWords(words);
        cardPagerAdapter.setBitmap(bitmap);
        cardPagerAdapter.setPackageName(capturedPackage);
        // A limit of 4 exceeds the three pages, so every page is kept once created rather than
        // being destroyed on swipe.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(cardPagerAdapter);
        // Runs after setAdapter, so these labels replace whatever tabs the pager setup produced. A
        // position with no tab returns null and is skipped.
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(tabTitles[i]);
            }
        }
        // While a finger is down, ancestors such as the sheet are asked not to intercept. The
        // request is released on ACTION_UP. Returning false lets the pager still handle the
        // touch.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    viewPager.requestDisallowInterceptTouchEvent(false);
                    view.performClick();
                } else {
                    viewPager.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        PlusBottomSheetBehavior behavior = PlusBottomSheetBehavior.from(bottomSheetView);
        setBehavior(behavior);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // The same 1100 px goes to adjustPagerHeight, so the pager starts sized to the peeked
        // sheet before any drag reports a new top.
        behavior.setPeekHeight(1100);
        adjustPagerHeight(1100);
        behavior.setCallback(new PlusBottomSheetBehavior.Callback() {


            public void onPreTop(int top) {
                LogUtils.log("BottomSheetDialog.class", "onPreTop:" + top);
            }

            public void onStopTop(int top) {
                LogUtils.log("BottomSheetDialog.class", "onStopTop:" + top);
            }

            // Resizes the pager to fill the space below the sheet's new top
            public void onTopChanged(int top) {
                ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                // For example, a 2400 px display, a top of 1300 and a 150 px tab strip give a
                // pager height of 950.
                int displayHeight = (ScreenUtils.getDisplayHeight(getContext()) - top) - tabLayout.getHeight();
                LogUtils.log("BottomSheetDialog.class", "部件高度：" + displayHeight);
                layoutParams.height = displayHeight;
                viewPager.setLayoutParams(layoutParams);
            }

            public void onSettled() {
            }

            public void onStateChanged(int state) {
            }
        });
        closeButton.setBackgroundColor(ContextCompat.getColor(contextRef.get(), ColorIds.sheetBackground));
        // A click goes through onBackPressed. Because the dialog is cancelable, that cancels it,
        // which unregisters from EventBus and dismisses it. Exceptions are logged, not rethrown.
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                try {
                    onBackPressed();
                } catch (Exception e) {
                    LogUtils.log("ggds", LogUtils.getStackTrace(e));
                }
            }
        });
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isHiding() {
        return hiding;
    }

    public void setCloseListener(ActionCallback closeListener) {
        this.closeListener = closeListener;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Registered on itself in setupContent, so every dismissal, whether from cancel, a touch
     * outside or back, reaches handleClosed.
     */
    public void onDismiss(DialogInterface dialogInterface) {
        LogUtils.log("OnDialogClosed", "onDismiss：");
        handleClosed();
    }

    // Neither KEYCODE_BACK nor KEYCODE_ESCAPE is consumed here: onKeyDown tracks the
    // press and onKeyUp closes the dialog once, on its release.
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }
        LogUtils.log("OnDialogClosed", "onkey -back：");
        return false;
    }

    /**
     * startTracking lets onKeyUp see isTracking() for this press; returning true consumes the down
     * event.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }
        keyEvent.startTracking();
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return false;
        }
        // A release that was not tracked, or was canceled, is ignored, so only a full press and
        // release closes the dialog.
        if (!keyEvent.isTracking() || keyEvent.isCanceled()) {
            return false;
        }
        onBackPressed();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage eventMessage) {
        LogUtils.log("EventBus", "消息：" + eventMessage);
        if ("hideBottomsheetDialog ".equals(eventMessage.getMessage())) {
            hide();
        }
    }

    /**
     * Registering at start lets hide messages reach onReceiveMsg while the dialog is up; cancel()
     * removes the subscriber.
     */
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        LogUtils.log("EventBus", "注册了");
    }

    protected void onStop() {
        super.onStop();
    }

    public void setHiding(boolean hiding) {
        this.hiding = hiding;
    }

    /**
     * position indexes tabTitles, so 0 to 2 select the three pages.
     */
    public void selectTab(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * The window exists only after super.show(), so it is raised afterwards. Clears hidden and
     * hiding for a dialog shown again after hide(), so its next close fires the callback.
     */
    public void show() {
        super.show();
        EventMessage.moveWindowToTop(getWindow());
        setHidden(false);
        setHiding(false);
        Rect rect = new Rect();
        getWindow().getDecorView().getDrawingRect(rect);
        LogUtils.log("BottomSheetDialog.class", "global rect:" + rect.toString());
    }

    /**
     * Cleanup for cancellation lives in the cancel() override, and close handling in onDismiss.
     */
    public void onCancel(DialogInterface dialogInterface) {
    }
}
