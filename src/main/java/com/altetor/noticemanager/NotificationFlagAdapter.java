/*
 * Adapts a list of `NotificationFlagData` into rows that show each app's icon, label and package
 * name, looked up through `PackageManager`. The list is kept by reference, so later changes appear
 * after the adapter is notified. Row views are recycled through a tag-held `ViewHolder`.
 */
package com.altetor.noticemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.common.ProtectorLayoutIds;
import app.common.ViewIds;

import com.altetor.gglibrary.ResIds;
import com.altetor.gglibrary.system.LogUtils;

import java.util.ArrayList;

public class NotificationFlagAdapter extends BaseAdapter {
    private static final String TAG = NotificationFlagAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Shared with the caller, not copied.
     */
    private final ArrayList<NotificationFlagData> notifications;

    public NotificationFlagAdapter(Context context, ArrayList<NotificationFlagData> notifications) {
        this.notifications = notifications;
        this.context = context;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each item's `hashCode`, not its position, so two items with equal hashes
        // share an id.
        return notifications.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the root layout parameters from the item XML are
            // not applied.
            convertView = LayoutInflater.from(context).inflate(ProtectorLayoutIds.notificationFlagItem, null);
            holder.imageView = convertView.findViewById(ViewIds.itemIcon);
            holder.titleView = convertView.findViewById(ViewIds.itemTitle);
            holder.packageView = convertView.findViewById(ViewIds.itemPackageName);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the child views cached on its first inflation, avoiding
            // repeated `findViewById` calls.
            holder = (ViewHolder) convertView.getTag();
        }

        // If the package cannot be found, the exception is logged and the row shows the default
        // icon, the fallback title and the stored package name instead of what a recycled row
        // showed before. MATCH_UNINSTALLED_PACKAGES also finds apps uninstalled with their data kept.
        try {
            String packageName = notifications.get(position).getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);

            Drawable icon = appInfo.loadIcon(packageManager);
            String name = appInfo.loadLabel(packageManager).toString();
            holder.imageView.setImageDrawable(icon);
            holder.titleView.setText(name);
            holder.packageView.setText(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
            holder.imageView.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
            holder.titleView.setText(ResIds.fallbackText);
            holder.packageView.setText(notifications.get(position).getPackageName());
        }
        return convertView;
    }

    //将每个条目的子项组件创建到ViewHolder中
    class ViewHolder {
        AppCompatImageView imageView;
        AppCompatTextView titleView;
        AppCompatTextView packageView;

    }
}
