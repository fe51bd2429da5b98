/*
 * RecyclerView adapter that shows each app's icon, label, package name and checkbox, and tracks
 * which apps are ticked. Ticks live in the selected flag on each item, which binding reads, and in
 * selectedApps, which getSelectedItems returns. updateData swaps in a new item list, re-ticks
 * packages held in selectedApps and unticks those in uncheckedPackages, then adds still-flagged
 * items to selectedApps through initSelectedList. onCheckedChanged updates all three as the user
 * ticks or unticks. Clicks on tagged views go to an optional OnItemClickListener with the item at
 * the tagged position.
 */
package com.altetor.gglibrary.app.appmanager.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.gglibrary.AppContext;
import com.altetor.gglibrary.ViewIds;
import com.altetor.gglibrary.app.appmanager.AppManagerApplicationInfo;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;

import java.util.ArrayList;

/**
 * 应用列表适配器。
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AppListAdapter.class.getSimpleName();
    private Context context;
    private OnItemClickListener listener;
    protected RecyclerView recyclerView;
    private ArrayList<AppManagerApplicationInfo> apps;
    /**
     * Checked items, kept across updateData calls and matched by package name.
     */
    private ArrayList<AppManagerApplicationInfo> selectedApps;
    /**
     * Packages the user unticked, so that a reload, which pre-checks the caller's packages again,
     * keeps them unticked.
     */
    private final ArrayList<String> uncheckedPackages = new ArrayList<>();

    /**
     * Both callbacks get the adapter, the clicked view, the item and its position; the value from
     * onItemLongClick becomes the long-click result.
     */
    public interface OnItemClickListener {
        boolean onItemLongClick(AppListAdapter adapter, View view, AppManagerApplicationInfo item, int position);

        void onItemClick(AppListAdapter adapter, View view, AppManagerApplicationInfo item, int position);
    }

    /**
     * The given list is held, not copied, and its already flagged items are added to selectedApps
     * at once.
     */
    public AppListAdapter(Context context, ArrayList<AppManagerApplicationInfo> apps) {
        this.context = context;
        this.apps = apps;
        this.selectedApps = new ArrayList<>();
        LogUtils.debug(TAG, " mSelectArrays -构造器：" + selectedApps.size());
        initSelectedList();
    }


    /**
     * Adds every item of apps that is flagged selected and whose package is not yet held, so
     * repeated calls add no duplicates by package name; it never removes. Example: with a held and
     * apps flagging a and b, only b is added.
     */
    private void initSelectedList() {
        ArrayList<String> pks = new ArrayList<>();
        for (AppManagerApplicationInfo app : selectedApps) {
            pks.add(app.getPackageName());
        }
        for (AppManagerApplicationInfo app : apps) {
            if (app.isSelected()) {
                if (!pks.contains(app.getPackageName())) {
                    selectedApps.add(app);
                }
            }
        }
        LogUtils.debug(TAG, " mSelectArrays -initSelectArrays：" + selectedApps.size());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Runs initSelectedList first to catch flagged items not yet held, then returns the adapter's
     * own list rather than a copy, so later ticks change what the caller holds.
     */
    public ArrayList<AppManagerApplicationInfo> getSelectedItems() {
        initSelectedList();
        LogUtils.debug(TAG, " mSelectArrays -getSelectedItemList：" + selectedApps.size());
        for (int i = 0; i < selectedApps.size(); i++) {
            LogUtils.debug(TAG, " mSelectArrays -getSelectedItemList：" + selectedApps.get(i).getPackageName());
        }
        return selectedApps;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppManagerApplicationInfo item = apps.get(position);
        ApplicationInfo applicationInfo = item.getApplicationInfo();
        Drawable icon = applicationInfo.loadIcon(context.getPackageManager());
        String title = applicationInfo.loadLabel(context.getPackageManager()).toString();
        String pkgName = applicationInfo.packageName;
        boolean selected = item.isSelected();
        // 图标边长为屏幕宽度的七分之一
        int d = ScreenUtils.getRealWidth(context) / 7;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(d, d);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        holder.icon.setLayoutParams(layoutParams);
        holder.icon.setImageDrawable(icon);
        // Each clickable view is tagged with its adapter position, which onClick and
        // onCheckedChanged read back to find the item.
        holder.icon.setTag(position);
        holder.icon.setOnClickListener(this);
        holder.label.setText(title);
        holder.label.setOnClickListener(this);
        holder.label.setTag(position);
        holder.packageNameText.setText(pkgName);
        holder.packageNameText.setOnClickListener(this);
        holder.packageNameText.setTag(position);
        // The listener is removed before setChecked so that setting the state of a recycled row
        // does not fire onCheckedChanged and alter the selection; it is put back afterwards.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selected);
        holder.checkBox.setOnCheckedChangeListener(this);
        holder.checkBox.setTag(position);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false applies the parent's layout params without
        // attaching; the root view gets click listeners but no tag, so onClick returns early for
        // it.
        View v = LayoutInflater.from(parent.getContext()).inflate(AppContext.layout_app_manager_item, parent, false);
        recyclerView = (RecyclerView) parent;
        ViewHolder viewHolder = new ViewHolder(v);
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        return viewHolder;
    }

    /**
     * 更新adapter中的数据，刷新列表。
     *
     * @param items 更新的数据。
     */
    public void updateData(ArrayList<AppManagerApplicationInfo> items) {
        // The list is held by reference; through AppListController it is the loader's own list,
        // which the loader clears on its next load.
        apps = items;
        // A reload builds new items from the caller's list only, so items checked before the
        // reload are shown checked again here.
        for (AppManagerApplicationInfo held : selectedApps) {
            for (AppManagerApplicationInfo app : apps) {
                if (app.getPackageName().equals(held.getPackageName())) app.setSelected(true);
            }
        }
        // Unticks win because this loop runs after the one above: if the caller's list pre-checks
        // a and the user unticked a, the reload flags a true and this loop sets it back to false.
        for (AppManagerApplicationInfo app : apps) {
            if (uncheckedPackages.contains(app.getPackageName())) app.setSelected(false);
        }
        LogUtils.debug(TAG, " mSelectArrays -数据更新时：" + selectedApps.size());
        notifyDataSetChanged();
        // Called once the flags are settled, so flagged items from the new list, such as ones
        // pre-checked by the caller, are added to selectedApps.
        initSelectedList();
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the position stored at bind time, which points into the apps list current at
        // that bind.
        int position = (int) buttonView.getTag();
        AppManagerApplicationInfo appInfo = apps.get(position);
        if (buttonView.getId() == ViewIds.item_check_box) {
            apps.get(position).setSelected(isChecked);
            if (isChecked) {
                uncheckedPackages.remove(appInfo.getPackageName());
                if (!selectedApps.contains(appInfo)) {
                    selectedApps.add(appInfo);
                }
            } else {
                uncheckedPackages.add(appInfo.getPackageName());
                // By package name, since the held item may be one made before a reload.
                selectedApps.removeIf(app -> app.getPackageName().equals(appInfo.getPackageName()));
            }
        }
    }

    /**
     * Only views tagged in onBindViewHolder reach the listener; a view without a tag is skipped.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() == null) return;
        int position = (int) v.getTag();
        AppManagerApplicationInfo item = apps.get(position);
        if (listener != null) listener.onItemClick(this, v, item, position);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false when nothing handles the long click lets the view's default long-press
        // handling go on.
        if (v.getTag() == null) return false;
        int position = (int) v.getTag();
        if (listener != null) return listener.onItemLongClick(this, v, apps.get(position), position);
        return false;
    }

    /**
     * Looks up the row's child views once, so binding does not search the layout each time.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView icon;
        AppCompatTextView label;
        AppCompatTextView packageNameText;
        AppCompatCheckBox checkBox;
        RelativeLayout container;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(ViewIds.item_icon);
            label = view.findViewById(ViewIds.item_label);
            packageNameText = view.findViewById(ViewIds.item_package_name);
            checkBox = view.findViewById(ViewIds.item_check_box);
            container = view.findViewById(ViewIds.item_container);
        }
    }
}
