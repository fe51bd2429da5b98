/*
 * Shows a floating overlay list of recent foreground activities, built from accessibility event
 * data passed to setDatas, with close, hide and pause buttons below it. One shared instance comes
 * from getInstance; its constructor builds the views first and then the window layout. Hiding sets
 * the view GONE and shows the FloatingIcon singleton, whose click calls show to bring the window
 * back. setDatas ignores events while the window is detached, not visible or paused; otherwise
 * each new class name becomes a row, and at most three are kept.
 */
package com.altetor.xumijie.view.activitywindow;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.R;
import com.altetor.xumijie.service.accessibility.AccessibilityEventData;
import com.altetor.xumijie.util.ClipboardHelper;

import java.util.ArrayList;

public class CurrentActivityWindow extends LinearLayout
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Single shared window; getInstance keeps the context of its first caller.
     */
    private static CurrentActivityWindow instance;
    private static final String TAG = CurrentActivityWindow.class.getSimpleName();

    public CurrentActivityWindow(Context context) {
        super(context);
        init();
    }

    /**
     * Overlay parameters built once in initWindowLayout and reused by show on every add.
     */
    private WindowManager.LayoutParams layoutParams;

    private void initWindowLayout() {
        // 视窗参数
        WindowManager.LayoutParams layoutParams = OverlayParams.createOverlayParams();
        this.layoutParams = layoutParams;
        // Not touch-modal and not focusable, so touches outside the window and key input go to the
        // windows behind it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        int windowWidth = ScreenUtils.getWindowWidth(getContext());
        layoutParams.x = 15;
        layoutParams.y = 30;
        // Width is the window width minus twice the x offset, e.g. 1080 - 2 * 15 = 1050 px; height
        // follows the content.
        layoutParams.width = windowWidth - layoutParams.x * 2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.setTitle(CurrentActivityWindow.class.getSimpleName());

        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout listLayout = new LinearLayout(getContext());
        listLayout.addView(listView);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // List at index 0 and button row at index 1, so the buttons sit below the list.
        rootView.addView(listLayout, 0);

        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Each button is a square of one ninth of the window width, e.g. 1080 / 9 = 120 px; weight
        // 1 spreads spare row width evenly among the three.
        int buttonSize = ScreenUtils.getWindowWidth(getContext()) / 9;
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams1.weight = 1.0f;

        // 添加按钮到按钮布局里
        buttonLayout.addView(closeButton);
        buttonLayout.addView(hideButton);
        buttonLayout.addView(pauseButton);
        // 设置按钮尺寸
        closeButton.setLayoutParams(layoutParams1);
        hideButton.setLayoutParams(layoutParams1);
        pauseButton.setLayoutParams(layoutParams1);

        rootView.addView(buttonLayout, 1);

        rootView.setBackgroundColor(Color.BLACK);
        // Alpha applies to the whole root, so text and buttons are translucent along with the
        // black background.
        rootView.setAlpha(0.7f);

        addView(rootView);
    }

    public static CurrentActivityWindow getInstance(Context context) {
        if (instance == null) {
            instance = new CurrentActivityWindow(context);
        }
        return instance;
    }

    private void init() {
        // initViews must run first: initWindowLayout adds listView and the buttons, which stay
        // null until initViews creates them.
        initViews();
        initWindowLayout();
    }

    private FloatingIcon floatingIcon;
    private ListView listView;
    private AppCompatImageButton hideButton;
    private AppCompatImageButton closeButton;
    private AppCompatImageButton pauseButton;
    private void initViews() {
        hideButton = new AppCompatImageButton(getContext());
        closeButton = new AppCompatImageButton(getContext());
        pauseButton = new AppCompatImageButton(getContext());

        // The floating icon is a shared singleton and gets the same image as the first list row.
        floatingIcon = FloatingIcon.getInstance(getContext());
        floatingIcon.setImageResource(R.drawable.ic_226_smile);
        floatingIcon.setCanNotAdsorb(true);

        listView = new ListView(getContext());
        Drawable logoDrawable = getContext().getResources().getDrawable(R.drawable.ic_226_smile);
        hideButton.setImageResource(R.drawable.ic_current_aw_hide);
        closeButton.setImageResource(R.drawable.ic_current_aw_close);
        pauseButton.setImageResource(R.drawable.ic_current_aw_pause);

        // The list starts with one fixed row, which counts toward the three-row cap in setDatas
        // until it is shifted out.
        this.items = new ArrayList<>(3);
        ActivityItem item1 = new ActivityItem();
        item1.setIcon(logoDrawable);
        item1.setSubtitle("春风秋水，四季无恙！");
        item1.setTitle("人生得意须尽欢");
        this.items.add(item1);

        // The adapter keeps this same list, so setDatas changes items directly and only has to
        // notify the adapter.
        ActivityItemAdapter adapter = new ActivityItemAdapter(getContext(), this.items);
        listView.setAdapter(adapter);

        // One listener serves all three buttons; onClick tells them apart by identity.
        hideButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        hideButton.setBackgroundResource(R.drawable.selector_current_activity_window_button);
        closeButton.setBackgroundResource(R.drawable.selector_current_activity_window_button);
        pauseButton.setBackgroundResource(R.drawable.selector_current_activity_window_button);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    public void removeWindow() {
        // Removes the view at once; a later show re-adds it, because isAttachedToWindow is then
        // false.
        SafeWindowManager.getDefaultInstance().removeViewImmediate(this);
    }
    public void hide() {
        // Acts only while the window is on screen and visible, so a repeated hide does not show
        // the floating icon again.
        if (isShown() && getVisibility() == VISIBLE) {
            setVisibility(GONE);
            floatingIcon.show();
        }
    }

    /**
     * While true, setDatas drops every event; the pause button toggles it.
     */
    private boolean paused;
    public boolean isPaused() {
        return paused;
    }

    public void show() {
        // A detached view, or an attached one that is not GONE, goes through addViewWithHandlers;
        // only an attached GONE view, as hide leaves it, is made visible in place.
        if (!isAttachedToWindow() || getVisibility() != GONE) {
            SafeWindowManager.getDefaultInstance().addViewWithHandlers(
                    this,
                    layoutParams,
                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // Passes layoutParams to EventMessage.moveLayoutParamsToTop; returning
                            // false leaves the message unhandled by this callback.
                            EventMessage.moveLayoutParamsToTop(layoutParams);
                            return false;
                        }
                    }),
                    null
            );
            return;
        }
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(hideButton)) {
            hide();
        }
        if (view.equals(closeButton)) {
            this.removeWindow();
        }
        if (view.equals(pauseButton)) {
            // Flips the pause flag and swaps the icon: play while paused, pause while running.
            if (!isPaused()) {
                setPause(true);
                pauseButton.setImageResource(R.drawable.ic_current_aw_play);
            } else {
                setPause(false);
                pauseButton.setImageResource(R.drawable.ic_current_aw_pause);
            }
        }
    }

    /**
     * Class name of the last accepted event; setDatas drops events that repeat it.
     */
    private String lastActivityName = "夏雨冬雪，终岁有幸。";

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Copies title and subtitle joined by a newline, with the app name as clip label, then
        // shows a short toast.
        ActivityItem activityItem = this.items.get(i);
        String text = activityItem.getTitle() + "\n" + activityItem.getSubtitle();
        // getOrCreate runs on every click, before getInstance is used.
        ClipboardHelper.getOrCreate(getContext());
        ClipboardHelper.getInstance().copyText(
                getContext().getString(R.string.app_label), text);
        Toast.makeText(getContext(), getContext().getString(R.string.already_copy_2clipboard), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    private ArrayList<ActivityItem> items;

    /**
     * Turns one accessibility event into a list row. It returns with no change when the window is
     * detached, not visible or paused, when the class name is null or equals lastActivityName, or
     * when the event matches the filter on this app's own list.
     */
    public void setDatas(AccessibilityEventData data) {
        try {
            if (!isAttachedToWindow()) return;
            if (getVisibility() != VISIBLE) return;
            if (isPaused()) return;

            String packageName = data.getPackageName();
            String activityName = data.getClassName();
            String sourceName = data.getSourceClassName();
            if (activityName == null) {
                return;
            }
            if (activityName.contentEquals(this.lastActivityName)) {
                return;
            }
            // Stored before any package lookup, so if a lookup then throws, the same class name is
            // still dropped on its next event.
            this.lastActivityName = activityName;
            Log.d(TAG, "activityName:" + activityName);

            PackageManager pm = getContext().getPackageManager();
            // Throws NameNotFoundException for an unknown package; the outer catch logs it and no
            // row is added.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            Drawable icon = null;
            try {
                // Tries the activity's icon first; if the class is not a known activity, the error
                // is logged and the app icon is used.
                ComponentName componentName = new ComponentName(packageName, activityName);
                icon = pm.getActivityIcon(componentName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, LogUtils.getStackTrace(e));
            }
            if (icon == null) {
                icon = pm.getApplicationIcon(packageName);
            }

            String title = pm.getApplicationLabel(applicationInfo).toString();
            // Both strings are prefixed with the app label, e.g. "Label:com.example.Main" for the
            // title.
            String subtitle = title + ":" + sourceName;
            title = title + ":" + activityName;

            // Drops events whose app label equals this app's label and whose source class is
            // android.widget.ListView, the class of this window's own list.
            if (subtitle.contentEquals(getContext().getApplicationInfo().loadLabel(pm) + ":android.widget.ListView")) {
                return;
            }

            ActivityItem item = new ActivityItem();
            item.setIcon(icon);
            item.setTitle(title);
            // The row shows only the source class; the combined subtitle string above is used just
            // for the filter.
            item.setSubtitle(sourceName);

            // Keeps at most three rows, oldest first: with [A, B, C] and new D, remove(0) gives
            // [B, C] and add(2, D) appends, giving [B, C, D].
            if (this.items.size() == 3) {
                this.items.remove(0);
                this.items.add(2, item);
            } else if (this.items.size() < 3) {
                this.items.add(item);
            }
            ((ActivityItemAdapter)listView.getAdapter()).notifyDataSetChanged();

            Log.d(TAG, "end");

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    /**
     * Only sets the flag; the pause button's icon is swapped in onClick, not here.
     */
    public void setPause(boolean bl) {
        this.paused = bl;
    }

}
