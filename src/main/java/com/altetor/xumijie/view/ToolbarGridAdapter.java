/*
 * Adapter that fills a grid with one cell per AppItem. A caller-supplied ViewFactory builds each
 * cell, a button made by ButtonFactory from the item's key goes into the cell's container, and the
 * label shows the item's text. setItems, setViewFactory and setOnItemClickListener need to be
 * called before the grid asks for views, since getCount and getView use them directly. Taps on a
 * cell go to the item click listener; ToolbarItemClickListener is one such listener, opening a
 * floating bar picked by the button's transition name at the cell's screen position.
 */
package com.altetor.xumijie.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altetor.gglibrary.system.LogUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.contracts.ButtonFactory;
import com.altetor.xumijie.view.contracts.FloatItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactoryLookup;

import java.util.List;

public class ToolbarGridAdapter extends BaseAdapter {
    private final String tag = "MyListAdapter";
    private final Context context;
    private List<AppItem> items;
    private ViewFactory viewFactory;
    private OnItemClickListener itemClickListener;

    public ToolbarGridAdapter(Context context) {
        this.context = context;
    }

    public void setViewFactory(ViewFactory viewFactory) {
        this.viewFactory = viewFactory;
    }

    public void setItems(List<AppItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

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
        // Ids are the positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        AppItem item = items.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // convertView is null here, so the factory builds a fresh cell; the holder caches its
            // two lookups for reuse.
            convertView = viewFactory.createView(convertView, context);
            holder.container = convertView.findViewById(R.id.floatViewLayout);
            holder.label = convertView.findViewById(R.id.grid_item_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row may hold another item's button: it is built again for this item.
            holder.container.removeAllViews();
            holder.container.setTag(null);
        }

        // A null key leaves the cell without a button, showing only its label.
        if (holder.container.getChildCount() == 0
            && item.getKey()!= null) {
            FloatItem floatV = ButtonFactory.create(context, item.getKey());
            floatV.setImageResource(ButtonFactory.getAltIconResource(context, item.getKey()));
            // The key is passed as the button's transition name; ToolbarItemClickListener reads
            // the first child's transition name to pick a bar factory.
            floatV.setTransitionNamej(item.getKey());
            floatV.setSize(0,10);
            LogUtils.debug("sssss",""+ floatV.getParentj());
            View realV = (View) floatV;
            // The listener sits on the container, so onItemClick receives the LinearLayout whose
            // first child is the button; each bind replaces it with one holding this position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(v, position, getItemId(position));
                    LogUtils.debug("View古国", "gggggggggg");
                }
            });
            // The button is added only when it has no parent; the container's tag keeps this row's
            // FloatItem.
            if(floatV.getParentj()== null) {
                holder.container.addView(realV);
                holder.container.setTag(floatV);
            }
        }

        item.getData();
        // A null label writes an empty string so a recycled cell does not keep the previous item's
        // text.
        if(item.getLabel() != null) {
            holder.label.setText(items.get(position).getLabel());
        }else {
            holder.label.setText("");
        }
        return convertView;
    }


    private class ViewHolder {
        LinearLayout container;
        TextView label;
    }


    /**
     * Inner class, so it builds the bar with the adapter's context.
     */
    public class ToolbarItemClickListener implements OnItemClickListener{
        @Override
        public void onItemClick(View view, int position, long id) {
            View child = ((LinearLayout)view).getChildAt(0);
            // Returns without effect when the cell has no button or no bar factory matches its
            // name.
            if(child == null)return;
            String transitionName = child.getTransitionName();
            FloatBarFactory floatBarFactory = FloatBarFactoryLookup.create(context, transitionName);
            if(floatBarFactory ==null) return;

            int[] location = new int[2];
            // Example: a cell at screen point (120, 640) passes x 120 and y 640 to the factory
            // with TOP|START gravity.
            view.getLocationOnScreen(location);
            int x = location[0]; // 获取View的水平位置
            int y = location[1]; // 获取View的垂直位置
            FloatBarBuilder barView = floatBarFactory.create(context, x, y, Gravity.TOP | Gravity.START);
            // The bar is given the root of the cell's view hierarchy as its parent.
            barView.setParentView((ViewGroup) view.getRootView());
            barView.show();
        }
    }

    public interface ViewFactory {
        View createView(View convertView, Context context);
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position, long id);
    }
}
