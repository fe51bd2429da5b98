/*
 * Shows a full-screen overlay panel holding a paged 3 by 3 grid of tool items, with settings,
 * close and help buttons. getInstance keeps one shared panel, whose constructor inflates the
 * layout, sets the window parameters, fills the grid from ButtonFactory and wires the listeners,
 * in that order. show() adds the panel's window and, through a handler, registers for the
 * close-system-dialogs broadcast and for event-bus messages; close() posts a close message,
 * removes the window and drops both registrations. Items live in one flat list cut into pages of
 * 9, and drag swaps on any page are mapped back into that list by page offset.
 */
package com.altetor.xumijie.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.altetor.extractoruiapp.SegmentDialogManager;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PackageInfoUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.gglibrary.window.WindowUtils;
import com.altetor.xumijie.BangApplication;
import com.altetor.xumijie.R;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.view.contracts.ButtonFactory;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GridePan extends RelativeLayout implements View.OnClickListener {
    /**
     * Inflated once in init and added to this layout anchored at the bottom centre.
     */
    private View contentView;//整个pan视图的视图
    private DragGridView gridView;
    private ToolbarGridAdapter adapter;
    /**
     * Also holds the filler entries added by loadItems, so right after loading its size is a
     * multiple of 9.
     */
    private ArrayList<AppItem> items;//网格视图的所有项目，包括所有页的
    /**
     * Each inner list is a Guava sublist view of items, so pages has to be rebuilt after every
     * structural change to items.
     */
    private List<List<AppItem>> pages;//用于显示网格视图的所有项目，二维数组数据表示的是多个页面
    /**
     * Set only in loadItems.
     */
    private int pageCount = 0;//用于显示网格视图的所有页面的个数
    /**
     * Used both to offset grid positions into items (page times 9) and to pick the page handed to
     * the adapter.
     */
    private int currentPage = 0;//当前页，0表示第一页
    private AppCompatImageButton settingButton;//打开设置页面的按钮
    private AppCompatImageButton closeButton;//关闭面板页面的按钮
    private AppCompatImageButton helpButton;//显示面板帮助的按钮
    private WindowManager.LayoutParams windowParams;
    private static final String TAG = GridePan.class.getSimpleName();
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static GridePan instance;

    /**
     * Non-null only between registerCloseReceiver and unregisterCloseReceiver.
     */
    private InerRecevier receiver;
    /**
     * -1 means no long press has been seen yet, and onItemSwap then ignores swaps; nothing sets it
     * back to -1 afterwards.
     */
    private int longPressPage = -1;//长按图标时的页面（原页面）
    /**
     * 构造函数
     * @param context
     */
    public GridePan(Context context) {
        super(context);
        init(context);
    }
    /**
     * 设置监听器
     */
    private void setListeners() {
        //设置 adapter 的项视图创建器
        adapter.setViewFactory(new ToolbarGridAdapter.ViewFactory() {
            @Override
            public View createView(View c, Context context) {
                // Every grid cell comes from createItemView, which sizes it from the grid's column
                // width.
                return createItemView(context, c);
            }
        });
        //设置 DragGridView 的滑动监听器
        gridView.setOnFlingListener(new DragGridView.OnFlingListener() {
            @Override
            public void onFling(float[] downX, float[] currentPoint, int direction, float lenth) {
                // Each fling shows a toast with its direction and length; only direction 3 goes to
                // the previous page and only 2 to the next, any other direction changes nothing.
                BangApplication.showToast("方向：" + direction + "/距离：" + lenth);
                LogUtils.debug(TAG, "onFling: ");
                if(direction == 3) {
                    previousPage();
                }
                if(direction == 2) {
                    nextPage();
                }
            }
        });
        //设置手势对应的监听器：水平方向翻页
        gridView.setOnHorizontalChangePageListener(new DragGridView.OnHorizontalChangePageListener() {
            @Override
            public void onChangePage(int action) {
                // Action 86 goes back a page and 85 forward; any other action is ignored.
                if(action == 86) {
                    previousPage();
                }
                else if(action == 85) {
                    nextPage();
                }
            }
        });
        //设置长按监听器
        gridView.setOnLongClickListener(new DragGridView.OnLongPressListener() {
            @Override
            public void onLongClick(View view) {
                // Records the page the drag starts on, because the grid may be paged elsewhere
                // before the drop.
                GridePan.this.longPressPage = GridePan.this.currentPage;
            }
        });
        //设置项监听器
        gridView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {
            @Override
            public void onItemSwap(int position1, int position2) {
                //如果longPressPage==-1（不正常），则不作处理
                if(GridePan.this.longPressPage == -1) {
                    return;
                }
                //计算网格item的坐标，注意位置是在每页单独计算
                LogUtils.debug(TAG, "onChange:from " + position1);
                LogUtils.debug(TAG, "onChange: to" + position2);
                // Positions arrive relative to the page shown at each moment, so the source uses
                // the page at long press and the target the current page; a drag from cell 2 on
                // page 0 to cell 4 on page 1 gives 2 and 13.
                position1 = GridePan.this.longPressPage * 9 + position1;//与page相关
                position2 = GridePan.this.currentPage * 9 + position2;//与page相关
                // Dropping an item on its own cell leaves items and the grid unchanged.
                if(position1 == position2)
                    return;
                LogUtils.debug(TAG, "JJJJ" + position1);
                LogUtils.debug(TAG, "JJJJ" + position2);
                //移动位置:改变网格视图对应的数据项
                AppItem item = GridePan.this.items.get(position1);
                // Forward moves insert one past the target first, so removing the source shifts
                // everything down and the item lands on the target: from 2 to 13, insert at 14,
                // remove 2, item ends at 13; the insert is skipped when 14 would exceed the size.
                if(position1 < position2) {
                    //插入
                    if(position2 + 1 <= GridePan.this.items.size())
                        GridePan.this.items.add(position2 + 1, item);
                    //移除
                    if(position1 < GridePan.this.items.size())
                        GridePan.this.items.remove(position1);
                }
                else if(position1 > position2) {
                    //插入
                    GridePan.this.items.add(position2, item);
                    //移除
                    if(position1 + 1 < GridePan.this.items.size())
                        GridePan.this.items.remove(position1 + 1);
                }
                //重新分页
                GridePan.this.pages = Lists.partition(GridePan.this.items, 9);
                //更新界面
                GridePan.this.adapter.setItems(GridePan.this.pages.get(GridePan.this.currentPage));
                //刷新
                GridePan.this.adapter.notifyDataSetChanged();
            }
        });
        //点击设置按钮的监听器
        this.settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainActivity.class);
                // The new-task flag lets startActivity work even when this view's context is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                GridePan.this.show();
            }
        });
        //点击关闭按钮的监听器
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GridePan.this.close();
            }
        });
        //点击帮助按钮的监听器，显示关于对话框
        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // The dialog text joins, on separate lines, the author string, the app name string
                // with the name looked up for this package, the version label with this package's
                // version name, and the test tip.
                c.a.a.a.c_2 dialog = new c.a.a.a.c_2(context).v(1)
                        .r(true).u(context.getString(R.string.app_author1) + "\n" + context.getString(R.string.app_name1) + PackageInfoUtils.getAppName(context, context.getPackageName()) + "\n" + context.getString(R.string.app_version_name) + PackageInfoUtils.getVersionName(context, context.getPackageName()) + "\n" + context.getString(R.string.app_test_tip))
                        .z(R.string.app_about1);
                WindowUtils.setOverlayWindowType(dialog.getWindow());
                // The confirm button only dismisses the dialog.
                dialog.w(R.string.sure, new c.a.a.a.c_2.c_3() {
                    @Override
                    public void onClick(c.a.a.a.c_2 dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
    /**
     * 加载网格中的所有项目信息
     */
    private void loadItems() {
        // labelTexts and classNames are paired by index, so classNames must be at least as long as
        // labelTexts; a fresh list is built, so calling this again would drop any reordering.
        this.items = new ArrayList<AppItem>();
        //生成所有项函数
        AppItem item;
        for(int i = 0; i < ButtonFactory.labelTexts.length; i++) {
            item = new AppItem();
            item.setClassName(ButtonFactory.classNames[i]);
            item.setLabelText(ButtonFactory.labelTexts[i]);
            items.add(item);
        }
        //将所有项以页面为单位生成，网格的最后一个页面可能未满
        this.pages = Lists.partition(this.items, 9);
        //计算页面数
        this.pageCount = this.pages.size();
        //如果最后一页的数据项没有排满，补齐
        List<AppItem> last = this.pages.get(this.pageCount - 1);
        // labelTexts needs at least one entry, since the last page is read at pageCount - 1;
        // padding only tops up that page, so pageCount stays right, e.g. 20 items give 3 pages
        // with 2 on the last.
        int lastPageItemCount = last.size();
        // Pads the last page to 9 entries so every page fills the 3 by 3 grid; a last page of 2
        // items gets 7 fillers. The same empty AppItem instance is added each time, to the last
        // page, which is a view of items, so items gets the fillers too.
        if(lastPageItemCount < 9) {
            int len = 9 - lastPageItemCount;
            AppItem emotyItem = new AppItem();
            for(int j = 0; j < len; j++) {
                last.add(lastPageItemCount + j, emotyItem);
            }
        }
    }
    /**
     * 初始化视图
     * @param context
     * @param contentView
     */
    private void initViews(Context context, View contentView) {
        // Finds the grid and buttons, loads items, then sizes the grid: columns are (window width
        // - 40) / 3, e.g. 1080 gives 346 by integer division, which createItemView reuses for
        // square cells, and the minimum height is the window width.
        this.gridView = contentView.findViewById(R.id.grid);
        this.settingButton = contentView.findViewById(R.id.settingButton);
        this.closeButton = contentView.findViewById(R.id.closeButton);
        this.helpButton = contentView.findViewById(R.id.helpButton);
        TrapezoidLayout trapezoidLayout = contentView.findViewById(R.id.mainpan_trapezzoid_left_layout);
        TrapezoidLayout trapezoidLayout2 = contentView.findViewById(R.id.mainpan_trapezzoid_right_layout);
        contentView.findViewById(R.id.mainpan_toolbar_left_backpatch);
        //加载数据项信息，即是 adapter 的数据源
        this.loadItems();
        //设置 GridView 的列宽：(窗口宽度 - 40) / 3
        this.gridView.setColumnWidth((ScreenUtils.getWindowWidth(context) - 40) / 3);
        //设置 GridView 的水平间隔为 6
        this.gridView.setHorizontalSpacing(6);
        //设置 stretchMode 为不拉伸
        this.gridView.setStretchMode(GridView.NO_STRETCH);
        //设置 grid view 的 column 数量为 3
        this.gridView.setNumColumns(3);
        //设置 grid view 的最小高度
        this.gridView.setMinimumHeight(ScreenUtils.getWindowWidth(context));
        //实例化 ToolbarGridAdapter 对象
        this.adapter = new ToolbarGridAdapter(context);
        //实例化 click listener并设置
        ToolbarGridAdapter.ToolbarItemClickListener listener = this.adapter.new ToolbarItemClickListener();
        this.adapter.setOnItemClickListener(listener);
        //设置 adapter 的数据为第一页的项
        this.adapter.setItems(this.pages.get(0));
        //为 GridView 设置 adapter
        this.gridView.setAdapter(this.adapter);
    }

    public static GridePan getInstance(Context context) {
        // Later calls return the same panel and ignore their context argument.
        if(instance == null) {
            instance = new GridePan(context);
        }
        return instance;
    }
    /**
     * 初始化面板视图、窗口参数和监听器
     * @param context
     */
    private void init(Context context) {
        //准备布局
        View rootView = new View(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        if(contentView == null) {
            // rootView is a bare View with no children, so the lookup finds no parent and the
            // layout is inflated unattached; its size then comes from contentViewParams.
            this.contentView = inflater.inflate(R.layout.gridpan, (ViewGroup) rootView.findViewById(R.id.gridePanLayoutView));
        }
        //获取整个 Pan 界面的宽度
        int gridePanWidth = ScreenUtils.getOrientedScreenSize(context)[0] - 40;
        // Content width is the screen width in the current orientation less 40, e.g. 1040 on a
        // 1080-wide screen, pinned to the bottom centre of the full-window panel.
        RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(gridePanWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.addView(this.contentView, contentViewParams);
        //设置 LayoutParams
        this.windowParams = OverlayParams.createOverlayParams();
        // Not-touch-modal lets touches outside the window go to windows behind it, and
        // watch-outside-touch delivers them here as ACTION_OUTSIDE.
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        this.windowParams.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        this.windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.windowParams.x = 20;
        this.windowParams.y = 20;
        this.windowParams.setTitle(GridePan.class.getSimpleName());
        // initViews must run before setListeners, which uses the grid, adapter and buttons it
        // assigns.
        this.initViews(context, this.contentView);
        //设置窗口获得焦点，把事件消耗掉
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.setListeners();
        //本页面可以有监听单击事件
        this.setOnClickListener(this);
    }
    /**
     * 注册关闭面板的广播接收事件
     */
    private void registerCloseReceiver() {
        // Registration is skipped while this panel's receiver is registered, so repeated show()
        // calls do not add a second one.
        if(this.receiver == null) {
            this.receiver = new InerRecevier();
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Registered on this view's context, the same one unregisterCloseReceiver uses.
            this.getContext().registerReceiver(receiver, filter);
        }
    }
    /**
     * 每个网格视图中显示项的视图创建器
     * @param context
     * @param convertView
     * @return
     */
    private View createItemView(Context context, View convertView) {
        // A new view is inflated on each call whatever convertView holds, and sized to a square of
        // the grid's column width.
        convertView = LayoutInflater.from(context).inflate(R.layout.griditem, null);
        convertView.setLayoutParams(new ViewGroup.LayoutParams(gridView.getColumnWidth(), gridView.getColumnWidth()));
        return convertView;
    }
    /**
     * 前一个页面
     */
    private void previousPage() {
        //如果当前页面是第一页，则保持页面不变
        if(this.currentPage > 0 && this.pageCount > 1) {
            // Moving swaps the adapter's items for the new page and redraws; on the first page
            // nothing changes.
            this.currentPage--;
            this.adapter.setItems(this.pages.get(currentPage));
            this.adapter.notifyDataSetChanged();
        }
    }
    /**
     * 下一个页面
     */
    private void nextPage() {
        //如果当前页面是最后一页，则保持页面不变
        if(this.currentPage >= 0 && this.currentPage < this.pageCount - 1) {
            // With 3 pages, page 2 is the last and stays put, while pages 0 and 1 step forward.
            this.currentPage++;
            this.adapter.setItems(this.pages.get(this.currentPage));
            this.adapter.notifyDataSetChanged();
        }
    }
    /**
     * 取消注册
     */
    private void unregisterCloseReceiver() {
        // Needs a registered receiver; clearing the field lets the next registerCloseReceiver
        // create and register a fresh one.
        this.getContext().unregisterReceiver(this.receiver);
        this.receiver = null;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Home and Back both close the panel; in every case the event still goes on to the default
        // dispatch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                this.close();
                break;
            case KeyEvent.KEYCODE_BACK:
                //隐藏
                this.close();
            default:
        }

        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only presses and outside touches are reported on the event bus; every event is then
        // passed on for normal dispatch.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_DOWN:
                LogUtils.debug(TAG, "gridePanLayout action_down");
                // Posts the press in the panel window's coordinates, followed by 0.
                EventMessage.postWithArgs("main_pan_touch_action_down", event.getX(), event.getY(), 0);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                // Outside touches arrive because the window sets FLAG_WATCH_OUTSIDE_TOUCH.
                EventMessage.post("main_pan_touch_action_outside");
            default:
        }
        return super.dispatchTouchEvent(event);
    }
    @Override
    public void onClick(View v) {
        // Registered in init as this panel's own click listener; only a click whose view is this
        // panel runs show().
        if (v.equals(this))
            //关闭
            this.show();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage message) {
        // Runs on the main thread while subscribed, from show's first handler until close; only
        // the hide_main_Pan tag acts.
        String tag = message.getMessage();
        if ("hide_main_Pan".equals(tag))
            this.show();
    }
    public void close() {
        // "close_main_Pan" is posted first, while an open toolbar is still attached to take it;
        // then the window is removed and the broadcast and event-bus registrations dropped.
        EventMessage.post("close_main_Pan");
        SafeWindowManager.getDefaultInstance().removeViewImmediate(this);
        this.unregisterCloseReceiver();
        EventMessage.unregister(this);
    }
    //显示或隐藏界面
    public void show() {
        //这里要判断是否有对话框，有对话框不显示
        if(SegmentDialogManager.getInstance().showExistingDialog())
            return;
        // The window is added with two main-thread handlers: the first's callback registers the
        // close receiver and the event-bus subscription and moves the params to the top, the
        // second's callback closes the panel; both return false.
        SafeWindowManager.getDefaultInstance().addViewWithHandlers(this, this.windowParams, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                GridePan.this.registerCloseReceiver();
                EventMessage.register(GridePan.this);
                EventMessage.moveLayoutParamsToTop(GridePan.this.windowParams);
                return false;
            }
        }), new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                GridePan.this.close();
                return false;
            }
        }));
    }
    /**
     * Counts taps and times the span from the second tap to the fourth; taps at 0, 100, 200 and
     * 300 ms give a duration of 200 ms, and later taps raise the count but leave the times alone.
     */
    public class TapCounter implements Runnable {
        private int count = 0;
        private long startTime = 0;
        private long duration = 0;

        public void tap() {
            this.count += 1;
            if (this.count == 2)
                startTime = System.currentTimeMillis();
            if (this.count == 4)
                this.duration = System.currentTimeMillis() - this.startTime;
        }
        public long getDuration() {
            return this.duration;
        }
        public int getCount() {
            return this.count;
        }
        public void reset() {
            this.count = 0;
            this.startTime = 0;
            this.duration = 0;
        }

        @Override
        public void run() {
            // Shows the panel and starts over only when exactly four taps were counted; with any
            // other count a run does nothing.
            if (this.count == 4) {
                this.reset();
                GridePan.this.show();
            }
        }
    }

    /**
     * 接收 Home 键和最近任务键的系统广播，收到时关闭 main pan
     */
    class InerRecevier extends BroadcastReceiver {

        /**
         * The reason extra of ACTION_CLOSE_SYSTEM_DIALOGS says why system dialogs are being
         * closed; the recent-apps and home-key reasons both close the panel.
         */
        final String SYSTEM_DIALOG_REASON_KEY = "reason";

        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A missing reason or any other reason leaves the panel open.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        //隐藏
                        GridePan.this.close();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        GridePan.this.close();
                    }
                }
            }
        }
    }
}
