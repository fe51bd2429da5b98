/*
 * Builds and shows a two-column grid of app items as a floating sub-bar. The bar is added either
 * as a child of a RelativeLayout parent or, when no parent is set, as an overlay window through
 * SafeWindowManager. The class is its own BaseAdapter: configure fills the item list through the
 * ItemListProcessor and binds the grid, and getView draws each item with its icon or a random
 * fallback. show picks the attach path from parentView and records it so hide later detaches the
 * same way. While shown, the instance listens on the event bus and hides itself on panel touches
 * outside its bounds, on outside-touch messages, and on touch releases or outside touches seen by
 * its own view.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.gglibrary.window.WindowUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.AppItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatBarBuilder extends BaseAdapter {

    private final String logTag = "FloatBarBuilder";
    private WindowManager.LayoutParams layoutParams;
    private View barView;
    private SubBarGridView gridView;
    private List<AppItem> items;
    /**
     * When null, show adds the bar as an overlay window; otherwise the bar is added to this group.
     */
    private ViewGroup parentView = null;
    /**
     * Static, so every instance shares the row height last computed in initView (a tenth of the
     * window height); both clampPosition and getView read it.
     */
    private static int itemHeight;
    private final LayoutInflater inflater;
    /**
     * True between a successful add and the matching remove; both remove paths check it, so a
     * second hide does nothing.
     */
    private boolean isShowing;
    private FloatBarBuilder.ItemListProcessor listProcessor;
    private FloatBarBuilder.ItemClickCallback clickCallback;
    /**
     * Set by show and read by hide so the bar is removed the same way it was added.
     */
    private boolean useWindowManager = false;

    public FloatBarBuilder(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView(context);
    }

    /**
     * Pulls the requested top-left corner back inside the parent when the bar would run past its
     * right or bottom edge. Height is estimated as ceil(items/2) rows of itemHeight, and width is
     * taken from layoutParams.width. Example: parent right edge 1080, bar 540 wide, x 700; 700+540
     * > 1080 and 700 >= 540, so x becomes 1080-540-15 = 525. A point at or beyond the edge is left
     * as is, and an x smaller than the bar width snaps to 0.
     */
    private int[] clampPosition(RelativeLayout parent, int x, int y) {

        int contentHeight = 0;
        if (this.items != null) {
            // Rounds up to whole rows: 5 items give 5/2 + 1 = 3 rows.
            int numRows = this.items.size() % 2 == 0
                    ? this.items.size() / 2
                    : this.items.size() / 2 + 1;
            contentHeight = numRows * itemHeight;
        }
        int contentWidth = this.layoutParams.width;

        int parentWidth = parent.getRight();
        int parentHeight = parent.getBottom();

        int margin = 15;

        int adjustedX = x;
        int adjustedY = y;

        // Clamp horizontally
        if (parentWidth > adjustedX && adjustedX + contentWidth > parentWidth) {
            adjustedX = (adjustedX >= contentWidth) ? parentWidth - contentWidth - margin : 0;
        }

        // Clamp vertically
        if (parentHeight > adjustedY && adjustedY + contentHeight > parentHeight) {
            adjustedY = (adjustedY >= contentHeight) ? parentHeight - contentHeight - margin : 0;
        }

        return new int[]{ adjustedX, adjustedY };
    }

    public static FloatBarBuilder create(Context context) {
        return new FloatBarBuilder(context);
    }

    /**
     * Picks a uniform random index into ICON_IDS, so an item without an icon can show a different
     * fallback each time its row is rebound.
     */
    private int randomIconId() {
        Random r = new Random();
        int t = FloatBarIcons.ICON_IDS.length;
        int idx = r.nextInt(t);
        return FloatBarIcons.ICON_IDS[idx];
    }

    /**
     * The overlay params make the bar half the window width and transparent. FLAG_NOT_FOCUSABLE
     * and FLAG_NOT_TOUCH_MODAL let touches beyond the bar reach other windows, and
     * FLAG_WATCH_OUTSIDE_TOUCH reports them as ACTION_OUTSIDE.
     */
    private void initView(Context context) {
        //Window manage params
        layoutParams = OverlayParams.createOverlayParams();
        layoutParams.width = ScreenUtils.getWindowWidth(context) / 2;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // view
        barView = inflater.inflate(R.layout.floatbarlayout, null);
        barView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        setupTouchListener();
        // addToParent casts this tag back to Context to size the bar, so the tag must stay a
        // Context.
        barView.setTag(context);

        int itemSpacingX = 2;
        int padding = ScreenUtils.getWindowWidth(context) / 40;
        // Each of the two columns is a quarter of the window width, so together they span the
        // half-width bar.
        int colwidth = ScreenUtils.getWindowWidth(context) / 2 / 2;
        itemHeight = ScreenUtils.getWindowHeight(context) / 10;

        gridView = barView.findViewById(R.id.FloatBarGride);
        gridView.setPaddingRelative(0, padding, 0, padding);
        gridView.setGravity(Gravity.CENTER);
        gridView.setColumnWidth(colwidth);
        gridView.setHorizontalSpacing(itemSpacingX);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(2);
        gridView.setSelector(ContextCompat.getDrawable(context, R.drawable.grid_item_ripple_backgroud));
    }

    /**
     * Acts only while no items are loaded. It starts from an empty list, lets listProcessor fill
     * or replace it, then binds the grid to the given adapter and attaches the click listener. The
     * processor must already be set, which configure does just before calling this. A later
     * configure with a non-empty list changes nothing.
     */
    private void setupGrid(FloatBarBuilder outer) {
        if (items == null || items.size() == 0) {
            items = new ArrayList<>();
            items = listProcessor.process(items);
            this.gridView.setAdapter(outer);
            ItemClickListener listener = new ItemClickListener();
            this.gridView.setOnItemClickListener(listener);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Forwards to the callback from setItemClickCallback, which must be set before the
            // first tap reaches the grid.
            clickCallback.onItemClick(view, position, id);
        }
    }

    private void setupTouchListener() {
        barView.setFocusableInTouchMode(true);
        barView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the view's own touch handling continue. ACTION_OUTSIDE
                // reaches the overlay window because initView set FLAG_WATCH_OUTSIDE_TOUCH.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        hide();
                        v.performClick();
                        LogUtils.log(logTag, "parentView ACTION_UP");
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        hide();
                }
                return false;
            }
        });
    }

    /*
    For dismissing subbar
     */
    public void hide() {
        // Unregisters from the event bus first, so panel messages stop calling into a bar that is
        // being removed, then detaches along the path show chose.
        EventMessage.unregister(this);
        if (useWindowManager) {
            removeFromWindow();
        } else {
            removeFromParent();
        }
    }

    public void removeFromParent() {
        // Removes only while the bar is still a child of parentView and marked showing, so
        // repeated hide calls do nothing.
        if (barView != null && parentView != null && parentView.indexOfChild(barView) > -1) {
            if (isShowing && parentView != null) {
                parentView.removeView(barView);
                isShowing = false;
            }
        }
    }

    public void removeFromWindow() {
        // isShown keeps removeViewImmediate from running on a view that is not currently attached
        // and visible.
        if (barView.isShown() && isShowing) {
            SafeWindowManager.getDefaultInstance().removeViewImmediate(barView);
            isShowing = false;
        }
    }

    /**
     * items stays null until configure runs; setupGrid binds the grid only after the list is
     * assigned.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        AppCompatImageView icon;
        AppCompatTextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItem item = items.get(position);
        FloatBarBuilder.ViewHolder holder;
        View view;
        // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            holder = new FloatBarBuilder.ViewHolder();
            view = inflater.inflate(R.layout.floatbaritem, parent, false);
            holder.icon = view.findViewById(R.id.floatBarItemView);
            holder.label = view.findViewById(R.id.floatBarItem0Text);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FloatBarBuilder.ViewHolder) view.getTag();
        }
        TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.label, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // Label text is sized between 8 and 100 sp in 1 sp steps to fit the fixed row height set
        // below.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.label, 8, 100, 1, TypedValue.COMPLEX_UNIT_SP);

        // If item icon is not set, use a random icon
        if (item.getIcon() != null) {
            holder.icon.setImageDrawable(item.getIcon());
        } else {
            holder.icon.setImageResource(randomIconId());
        }

        // Set animation view unique name
        String viewName = "subbar/" + items.get(position).getLabel();
        holder.icon.setTransitionName(viewName);

        if (item.getLabel() != null) {
            holder.label.setText(items.get(position).getLabel());
        } else {
            holder.label.setText("null");
        }
        // Inflating with the grid as parent and attachToRoot false gives AbsListView.LayoutParams,
        // so this cast holds. Every row is forced to itemHeight, which clampPosition's row
        // estimate assumes.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = itemHeight;
        view.setLayoutParams(params);
        return view;
    }

    /*
    Set item click listener
    set items
     */
    public void configure(FloatBarBuilder outer, ItemListProcessor listProcessor) {
        this.listProcessor = listProcessor;
        setupGrid(outer);
    }

    /**
     * Interface for call back to clicked item
     */
    public interface ItemClickCallback {
        void onItemClick(View view, int i, long id);
    }

    public void setItemClickCallback(FloatBarBuilder.ItemClickCallback callback) {
        this.clickCallback = callback;
    }

    public interface ItemListProcessor {
        List<AppItem> process(List<AppItem> items);
    }

    /**
     * The position is used as-is by addToWindowManager and converted into parent margins by
     * addToParent. It must be set before show to take effect.
     */
    public void setPosition(int x, int y, int gravity) {
        if (layoutParams != null) {
            layoutParams.x = x;
            layoutParams.y = y;
            layoutParams.gravity = gravity;
        }
    }

    public void setParentView(ViewGroup parent) {
        parentView = parent;
    }

    /**
     * Registers on the event bus before adding so panel messages can hide the bar while it is
     * visible.
     */
    public void show() {
        EventMessage.register(this);
        if (parentView == null) {
            addToWindowManager();
            this.useWindowManager = true;
        } else {
            addToParent(parentView);
            this.useWindowManager = false;
        }
    }

    /**
     * A panel touch-down inside the bar's on-screen rectangle keeps it open. A point outside it
     * hides the bar, for example (10, 10) when the bar spans x 540 to 1080. The outside-touch
     * message hides the bar unconditionally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage msg) {
        if ("main_pan_touch_action_down".equals(msg.getMessage())) {
            // Both arguments must be boxed Floats in the panel window's coordinates, because they
            // are checked against the bar's global visible rectangle, which is in the same space.
            float eventXi = (Float) msg.getObjectArg1();
            float eventYi = (Float) msg.getObjectArg2();
            // The casts truncate toward zero, so 540.9 is tested as 540.
            int eventX = (int) eventXi;
            int eventY = (int) eventYi;
            Rect bounds = new Rect();
            barView.getGlobalVisibleRect(bounds);
            LogUtils.log(logTag, "event.getRawX():" + eventXi);
            LogUtils.log(logTag, "event.getRawY():" + eventYi);
            if (!bounds.contains(eventX, eventY)) {
                hide();
            }
        }
        if ("main_pan_touch_action_outside".equals(msg.getMessage())) {
            hide();
        }
    }

    /**
     * Turns the window position in layoutParams into margins inside the RelativeLayout. It
     * subtracts how much smaller the parent is than the screen, then clamps so the bar stays
     * inside. Example: screen 2340 high, parent 2200, y 500 gives a top margin of 360 before
     * clamping. A parent that is not a RelativeLayout gets nothing added, and isShowing stays
     * false.
     */
    public void addToParent(ViewGroup parentView) {
        if (WindowUtils.isViewAttached(barView)) {
            return;
        }
        int index = parentView.indexOfChild(barView);
        if (index == -1 && parentView instanceof RelativeLayout) {
            Context context = (Context) barView.getTag();
            RelativeLayout parent = (RelativeLayout) parentView;
            int barWidth = ScreenUtils.getWindowWidth(context) / 2;
            int barHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    barWidth
                    , barHeight
            );

            // Translate the window position into the parent's coordinates
            int viewHeight = ScreenUtils.getScreenHeight(context);
            int viewWidth = ScreenUtils.getScreenWidth(context);
            int heightOffset = viewHeight - parent.getHeight();
            int widthOffset = viewWidth - parent.getWidth();

            int x = layoutParams.x - widthOffset;
            int y = layoutParams.y - heightOffset;

            int parentHeight = parent.getHeight();
            int parentWidth = parent.getWidth();
            int panWidth = barView.getWidth();
            int panHeight = barView.getHeight();
            int[] clamped = clampPosition(parent, x, y);
            params.leftMargin = clamped[0];
            params.topMargin = clamped[1];

            parent.addView(barView, params);
            isShowing = true;
        }
    }

    /**
     * Uses the params prepared in initView plus any position from setPosition.
     */
    public void addToWindowManager() {
        SafeWindowManager.getDefaultInstance().addView(barView, layoutParams);
        isShowing = true;
    }
}
