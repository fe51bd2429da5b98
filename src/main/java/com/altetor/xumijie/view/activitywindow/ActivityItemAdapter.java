/*
 * Binds a list of ActivityItem rows to a ListView, inflating one row layout per new view and
 * filling icon, title and subtitle on each getView call. The list is kept by reference, so the
 * owner changes it and then calls notifyDataSetChanged to redraw.
 */
package com.altetor.xumijie.view.activitywindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.R;

import java.util.ArrayList;

public class ActivityItemAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<ActivityItem> items;
	
	public ActivityItemAdapter(Context context, ArrayList<ActivityItem> items) {
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int p1) {
		return this.items.get(p1);
	}

	@Override
	public long getItemId(int p1) {
		// Ids are just positions, so a row's id shifts when earlier rows are removed.
		return p1;
	}
	
	@Override
	public boolean isEmpty() {
		return super.isEmpty();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		View view = null;
		// No recycled view: inflate a row and cache its three child views in a ViewHolder tag, so
		// reused rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null parent, the layout params on the XML root are not applied.
			view = LayoutInflater.from(this.context).inflate(R.layout.current_activity_window_list_item_layout, null);
			holder.icon = view.findViewById(R.id.current_aw_imageView);
			holder.title = view.findViewById(R.id.current_aw_textView);
			holder.subtitle = view.findViewById(R.id.current_aw_sub_textView);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}
		
		holder.icon.setImageDrawable(this.items.get(position).getIcon());
		// Icon height is capped at a seventh of the window width, e.g. 1080 / 7 = 154 px after
		// integer division.
		int iconMaxHeight = ScreenUtils.getWindowWidth(this.context) / 7;
		holder.icon.setMaxHeight(iconMaxHeight);
		holder.title.setText(this.items.get(position).getTitle());
		// Sizes are in sp; both lines use opaque white.
		holder.title.setTextSize(15.0f);
		holder.title.setTextColor(0xFFFFFFFF);
		holder.subtitle.setText(this.items.get(position).getSubtitle());
		holder.subtitle.setTextSize(14.0f);
		holder.subtitle.setTextColor(0xFFFFFFFF);
		
		return view;
	}
	
	class ViewHolder {
		
		AppCompatImageView icon;
		AppCompatTextView title, subtitle;
		
	}
	
	
	
}
