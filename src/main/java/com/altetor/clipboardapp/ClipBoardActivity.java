package com.altetor.clipboardapp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.core.view.MenuItemCompat;

import com.altetor.clipboardapp.db.ClipData;
import com.altetor.clipboardapp.view.ClipAdapter;
import com.altetor.clipboardapp.view.TaoRecyclerView;
import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.ClipboardHelper;
import com.altetor.gglibrary.system.LogUtils;

import java.util.ArrayList;

import org.litepal.LitePal;

/**
 * 剪切板内容管理
 */

public class ClipBoardActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener, SearchView.OnQueryTextListener {
    private static final String TAG = "ClipBoardApp_ClipBoardActivity";
    private TaoRecyclerView mTaoRecyclerView;
    private Toolbar bottomToolbar;
    private Toolbar topToolbar;
    private boolean selectState = false;

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context mContext) {
        // Returns 0 when no window service is available, which makes the window size computed from
        // it 0 as well.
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
     * The sizing happens here because the decor view only has window layout params to update once
     * it is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        WindowManager windowManager = getWindowManager();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
        layoutParams.format = PixelFormat.TRANSPARENT;
        //这句代码后，触摸外面触发了画面还是在
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        //setting  windows size
        layoutParams.width = (getScreenWidth(getApplicationContext()) / 3) * 2;
        // Dividing first truncates: a 1080x2340 screen gives a 720 wide, 1404 high window.
        layoutParams.height = (getScreenHeight(getApplicationContext()) / 5) * 3;
        // With BOTTOM|END, x and y count from the bottom and end edges, so the window sits 20 px
        // in from that corner.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;

        layoutParams.x = 20;
        layoutParams.y = 20;
        windowManager.updateViewLayout(decorView, layoutParams);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A click on the search view is only logged.
        if (id == ClipIds.search) {
            LogUtils.log(TAG, "搜索框被点击");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardHelper.init(this);
        setContentView(ClipBoardLayouts.dialogLayout);
        //设置数据库 保存条目
        ClipData clipData = new ClipData();
        // Each sample row is saved before findAll unless a row of its content is saved already, so
        // the list contains it once, however often the activity is created.
        clipData.setContent("美女");
        clipData.setSaveTime(System.currentTimeMillis());
        clipData.setSelected(false);
        clipData.setPosition(0);
        if (LitePal.where("content = ?", clipData.getContent()).find(ClipData.class).isEmpty()) {
            clipData.save();
        }

        ClipData clipData1 = new ClipData();
        clipData1.setContent("鲜花");
        clipData1.setSaveTime(System.currentTimeMillis());
        clipData1.setSelected(false);
        clipData1.setPosition(0);
        if (LitePal.where("content = ?", clipData1.getContent()).find(ClipData.class).isEmpty()) {
            clipData1.save();
        }
        ArrayList<ClipData> itemList = (ArrayList<ClipData>) LitePal.findAll(ClipData.class);

        mTaoRecyclerView = findViewById(ClipIds.recyclerView);
        //RecyclerView相关
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mTaoRecyclerView.setLayoutManager(layoutManager);
        ClipAdapter adapter = new ClipAdapter(this, itemList);
        mTaoRecyclerView.setAdapter(adapter);


        //实现toolbar的显示
        bottomToolbar = findViewById(ClipIds.bottomToolbar);
        bottomToolbar.setNavigationIcon(ClipBoardDrawables.navigationIcon); // 设置导航图标

        bottomToolbar.inflateMenu(ClipBoardMenus.bottomToolbarMenu); // 填充菜单布局
        bottomToolbar.setOnMenuItemClickListener(this); // 设置菜单项点击监听
        bottomToolbar.setOnClickListener(this);
        //监听左侧的回退键，关闭页面。
        bottomToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection mode is left before the page closes.
                mTaoRecyclerView.exitSelectionMode(false);
                finish();
            }
        });


        topToolbar = findViewById(ClipIds.topToolbar);
        topToolbar.setTitle(getString(ClipStrings.appName));
        setSupportActionBar(topToolbar); // 用于把Toolbar设置成ActionBar


        mTaoRecyclerView.setBottomToolBar(bottomToolbar);
        mTaoRecyclerView.setTopToolBar(topToolbar);
        // Takes both titles: the normal title and the one shown while items are selected.
        mTaoRecyclerView.attachActivity(this, topToolbar, getString(ClipStrings.appName), getString(ClipStrings.selectionTitle));


        // The listener removes itself on the first layout pass, so it runs at most once.
        mTaoRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mTaoRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == ClipIds.delete) {
            mTaoRecyclerView.deleteSelected();
            Toast.makeText(this, getString(ClipStrings.deleteSuccess), Toast.LENGTH_LONG).show();
        } else if (id == ClipIds.cancel) {
            mTaoRecyclerView.exitSelectionMode(false);
            selectState = false;
        } else if (id == ClipIds.selectAll) {
            // The first press selects all and the second leaves selection mode. cancel resets the
            // flag, so the next press selects all again.
            if (!selectState) {
                mTaoRecyclerView.selectAll();
                selectState = true;
            } else {
                mTaoRecyclerView.exitSelectionMode(true);
                selectState = false;
            }
        } else if (id == ClipIds.invertSelection) {
            mTaoRecyclerView.invertSelection();
        } else if (id == ClipIds.search) {
            // The listeners are attached again each time the search item is clicked.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);


            searchView.setOnSearchClickListener(this);
            searchView.setOnQueryTextListener(this);

        }

        // false reports the click as not consumed.
        return false;
    }


    @Override
    public void onReceiveMsg1(EventMessage eventMessage) {

        super.onReceiveMsg1(eventMessage);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // false leaves query changes to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // false lets SearchView run its default submit action.
        return false;
    }


}
