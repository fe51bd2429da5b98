package com.altetor.clipboardapp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.altetor.clipboardapp.db.ClipData;
import com.altetor.clipboardapp.view.ClipAdapter;
import com.altetor.clipboardapp.view.TaoRecyclerView;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.permission.PermissionUtil;
import com.altetor.gglibrary.system.ClipboardHelper;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.window.WindowUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

/**
 * Overlay dialog with a full-screen transparent window. The list panel sits at the bottom-end
 * corner, and a tap outside it or a close event dismisses the dialog.
 */
public class ClipBoardDialog extends AppCompatDialog implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    private Toolbar topToolbar;
    private Toolbar bottomToolbar;
    private TaoRecyclerView recyclerView;
    private boolean selectState = false;

    public ClipBoardDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Saves the id of a sort only, which restoreMenuSelection replays; other ids sort nothing.
     */
    private void dispatchMenuAction(int itemId) {
        if (itemId == ClipIds.sortByContent) {
            recyclerView.sortByContent();
            saveMenuSelection(itemId);
        }
        if (itemId == ClipIds.sortByContentDescending) {
            recyclerView.sortByContentDescending();
            saveMenuSelection(itemId);
        }
        if (itemId == ClipIds.sortByTime) {
            recyclerView.sortByTime();
            saveMenuSelection(itemId);
        }
        if (itemId == ClipIds.sortByTimeDescending) {
            recyclerView.sortByTimeDescending();
            saveMenuSelection(itemId);
        }
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context mContext) {
        // Returns 0 when no window service is available, so the panel size becomes 0.
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context mContext) {
        // Same 0 fallback as getScreenHeight when the window service is missing.
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Reads the stored toggle, passing false as the default. It sets the title and writes the
     * value back, so the key is stored after the first call.
     */
    private void updateToggleTitle() {
        if (topToolbar != null) {
            Menu menu = topToolbar.getMenu();
            boolean enabled = (Boolean) PreferenceUtils.get(getContext(), getContext().getString(ClipStrings.toggleKey), false);
            MenuItem menuItem = menu.findItem(ClipIds.clipboardToggle);
            menuItem.setChecked(enabled);
            if (enabled) {
                menuItem.setTitle(ClipStrings.toggleOn);
                saveToggleState(true);
            } else {
                menuItem.setTitle(ClipStrings.toggleOff);
                saveToggleState(false);
            }

        }
    }

    private void restoreMenuSelection() {
        // Resource ids are never 0, so the default 0 matches no sort and simply gets saved again.
        int id = (int) PreferenceUtils.get(getContext(), getContext().getString(ClipStrings.menuSelectionKey), 0);
        dispatchMenuAction(id);
    }

    private void saveToggleState(boolean b) {
        PreferenceUtils.put(getContext(), getContext().getString(ClipStrings.toggleKey), b);
    }

    private void saveMenuSelection(int itemId) {
        PreferenceUtils.put(getContext(), getContext().getString(ClipStrings.menuSelectionKey), itemId);
    }

    /**
     * bottomToolbar must be non-null here; unlike onCreate, this method does not check it.
     */
    private void setupSearchView() {
        Menu menu = bottomToolbar.getMenu();

        MenuItem searchItem = menu.findItem(ClipIds.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setFocusable(true);
        searchView.setQueryHint("查找");
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.log("TaoAdapter", "query:dianjile");
            }
        });
        // Both typing and submitting filter the list. Returning true marks the query as handled,
        // so SearchView takes no default action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {//搜索框输入监听
            @Override
            public int hashCode() {
                return super.hashCode();
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogUtils.log("TaoAdapter", "query:" + newText);
                // 当搜索内容改变时触发该方法
                recyclerView.search(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // 当点击搜索按钮时触发该方法
                LogUtils.log("TaoAdapter", "query:" + query);
                recyclerView.search(query);
                return true;
            }
        });

        // Returning true replaces SearchView's default close behaviour, so the list is reloaded
        // and the view collapsed by hand.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                LogUtils.log("TaoAdapter", "query:guanbile");
                recyclerView.reloadAll();
                searchView.onActionViewCollapsed();
                return true;
            }
        });
    }

    private void resetTitle() {
        topToolbar.setTitle(getContext().getString(ClipStrings.appName));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Without a window there is nothing to size, and registration for events is skipped too.
        if (null == window) {
            return;
        }
        window.setTitle(ClipBoardDialog.class.getSimpleName());
        // Dim 0 keeps the screen behind the transparent window undarkened.
        window.setDimAmount(0.0f);
        View rootView = window.getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) rootView.getLayoutParams();
        rootView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        // The window covers the whole screen, so taps beside the panel land on outsideArea inside
        // this window.
        layoutParams.format = PixelFormat.TRANSPARENT;
        //这句代码后，触摸外面触发了画面还是在
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        //  这句代码是全屏显示
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        WindowManager windowManager = window.getWindowManager();
        //  表示全屏
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.updateViewLayout(rootView, layoutParams);
        // Registered on every attach and unregistered in onDetachedFromWindow, so the two calls
        // stay paired.
        EventMessage.register(this);
        View contentView = getWindow().getDecorView();
        LinearLayout rootContentViewLay = contentView.findViewById(ClipIds.contentLayout);
        // A 1080x2340 screen gives a 720 by 1872 panel, because the division truncates before
        // multiplying.
        int width = (getScreenWidth(getContext().getApplicationContext()) / 3) * 2;
        int height = (getScreenHeight(getContext().getApplicationContext()) / 5) * 4;
        //setting  windows size
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // These params only take effect if contentLayout's parent is a RelativeLayout. They keep
        // the panel 20 px from the bottom and end edges.
        params.bottomMargin = 20;
        params.rightMargin = 20;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        rootContentViewLay.setLayoutParams(params);
        // A tap on the area around the panel closes the dialog.
        contentView.findViewById(ClipIds.outsideArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Posted so the clipboard read runs after attachment finishes. On Android 10 and later,
        // only the app with input focus can read clipboard text.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                ClipBoardDialog.this.saveClipboardContent();
            }
        });

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ClipIds.search) {
            LogUtils.log("ClipBoardApp_ClipBoardDilalog", "搜索框被点击");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay window type is set here, before show() adds the window.
        WindowUtils.setOverlayWindowType(getWindow());
        ClipboardHelper.init(getContext());
        setContentView(ClipBoardLayouts.dialogLayout);
        ArrayList<ClipData> itemList = (ArrayList<ClipData>) LitePal.findAll(ClipData.class);
        ClipAdapter adapter = new ClipAdapter(getContext(), itemList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView = findViewById(ClipIds.recyclerView);
        //RecyclerView相关
        if (null != recyclerView) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
        topToolbar = findViewById(ClipIds.topToolbar);
        if (topToolbar != null) {
            topToolbar.setTitle(getContext().getString(ClipStrings.appName));
            topToolbar.setBackground(ContextCompat.getDrawable(getContext(), ClipBoardDrawables.topBarBackground));
            topToolbar.inflateMenu(ClipBoardMenus.topToolbarMenu);
            topToolbar.setOnMenuItemClickListener(this);
            // A dialog has no setSupportActionBar of its own, so the AppCompat delegate sets the
            // toolbar.
            getDelegate().setSupportActionBar(topToolbar);
        }

        //实现toolbar的显示
        bottomToolbar = findViewById(ClipIds.bottomToolbar);
        if (null != bottomToolbar) {
            bottomToolbar.setNavigationIcon(ClipBoardDrawables.navigationIcon); // 设置导航图标
            bottomToolbar.inflateMenu(ClipBoardMenus.bottomToolbarMenu); // 填充菜单布局
            bottomToolbar.setOnMenuItemClickListener(this); // 设置菜单项点击监听
            bottomToolbar.setOnClickListener(this);
            bottomToolbar.setBackground(ContextCompat.getDrawable(getContext(), ClipBoardDrawables.bottomBarBackground));

            //监听左侧的回退键，关闭对话框。
            bottomToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In single-click mode the back button only leaves selection mode and restores
                    // the title. Otherwise it closes the dialog.
                    if (recyclerView.isSingleClickMode()) {
                        recyclerView.exitSelectionMode(false);
                        topToolbar.setTitle(getContext().getResources().getString(ClipStrings.appName));
                    } else {
                        dismiss();
                    }
                }
            });
        }


        recyclerView.setTopToolBar(topToolbar);
        recyclerView.setBottomToolBar(bottomToolbar);

        recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), ClipBoardColors.backgroundColor));
        recyclerView.attachDialog(this, topToolbar, getContext().getString(ClipStrings.appName), getContext().getString(ClipStrings.selectionTitle));


        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        // Order matters: the saved sort needs the adapter set above, and the toggle title needs
        // the top menu inflated above.
        setupSearchView();
        restoreMenuSelection();
        updateToggleTitle();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Matches the register call in onAttachedToWindow.
        EventMessage.unregister(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == ClipIds.delete) {
            recyclerView.deleteSelected();
            recyclerView.exitSelectionMode(false);
            selectState = false;
            resetTitle();
            Toast.makeText(getContext(), getContext().getString(ClipStrings.deleteSuccess), Toast.LENGTH_LONG).show();
        } else if (id == ClipIds.cancel) {
            recyclerView.exitSelectionMode(false);
            selectState = false;
            resetTitle();
        } else if (id == ClipIds.selectAll) {
            if (!selectState) {
                recyclerView.selectAll();
                selectState = true;
            } else {
                recyclerView.exitSelectionMode(true);
                selectState = false;
            }
        } else if (id == ClipIds.invertSelection) {
            recyclerView.invertSelection();
        } else if (id == ClipIds.search) {
            LogUtils.log("xx", "xx");
        }
        // Runs for every item after the branches above; only a sort is saved.
        dispatchMenuAction(id);
        // Flips the checked state. Switching on requests the read-logs permission first on Android
        // 10 and later, and the title and stored value follow the new state.
        if (id == ClipIds.clipboardToggle) {
            if (item.isChecked()) {
                item.setTitle(ClipStrings.toggleOff);
                item.setChecked(false);
                saveToggleState(false);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PermissionUtil.getReadLogsPermission();
                }
                item.setTitle(ClipStrings.toggleOn);
                item.setChecked(true);
                saveToggleState(true);
            }
        }
        // false reports the click as not consumed.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delivered on the main thread because dismiss and show touch the UI. Messages match by exact
     * string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage eventMessage) {
        if ("message-close-clipboard-dialog".equals(eventMessage.getMessage())) {
            dismiss();
        }
        if ("message-open-clipboard-dialog".equals(eventMessage.getMessage())) {
            show();
        }
    }

    /**
     * Saves the current clipboard text as a new row only if there is text and no stored row has
     * exactly the same content. An existing match keeps its saveTime.
     */
    public void saveClipboardContent() {
        String content = ClipboardHelper.getInstance().getTextAsString();
        LogUtils.log("ClipBoardApp_ClipBoardDilalog", "content :" + content);
        ArrayList<ClipData> itemList = (ArrayList<ClipData>) LitePal.findAll(ClipData.class);
        boolean contain = false;
        for (ClipData item : itemList) {
            if (item.getContent().contentEquals(content)) {
                contain = true;
            }
        }
        LogUtils.log("ClipBoardApp_ClipBoardDilalog", "contain :" + contain);

        if (!contain && !content.isEmpty()) {
            //设置数据库 保存条目
            ClipData clipData = new ClipData();
            clipData.setContent(content);
            clipData.setPosition(0);
            clipData.setSelected(false);
            clipData.setShowButton(false);
            clipData.setSaveTime(System.currentTimeMillis());
            clipData.save();
        }
        // The saved sort is applied again after the list reloads.
        recyclerView.reloadAll();
        restoreMenuSelection();
    }

    @Override
    public void show() {
        // Any exception from adding the window is logged instead of crashing. moveWindowToTop runs
        // only after a successful show.
        try {
            super.show();
            EventMessage.moveWindowToTop(getWindow());
        } catch (Exception e) {
            LogUtils.log("ClipBoardApp_ClipBoardDilalog", Log.getStackTraceString(e));
        }
    }
}
