package com.altetor.xumijie.android.accessibility.ui;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.gglibrary.system.LogUtils;
import com.altetor.xumijie.R;

import java.util.List;

/**
 * Shows one card per AccessibilityServiceInfo. The list is kept as passed in and getServiceInfos
 * returns that same list, so callers that change it must notify the adapter.
 */
public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder>{

    /**
     * 监听来自于Adapter的事件.
     */
    public interface ServiceItemListener{
        void onItemClick(RecyclerView recyclerView,View v,int p,AccessibilityServiceInfo info);
        void onItemLongClick(RecyclerView recyclerView,View v,int p,AccessibilityServiceInfo info);
    }
    private List<AccessibilityServiceInfo> serviceInfos;
    private ServiceItemListener listener;
    private Context context;
    private RecyclerView recyclerView;

    /**
     * Caches the icon, label, summary and card views of one service item.
     */
    static class ServiceViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView label;
        TextView summary;
        CardView cardView;
        public ServiceViewHolder(@NonNull View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            icon = view.findViewById(R.id.accessibility_manager_service_icon);
            label = view.findViewById(R.id.accessibility_manager_service_label);
            summary = view.findViewById(R.id.accessibility_manager_service_summary);
            cardView = view.findViewById(R.id.accessibility_manager_service_cardview);
        }
    }
    public ServiceListAdapter(Context context,List<AccessibilityServiceInfo> service){
        serviceInfos = service;
        this.context =  context;
    }
    /**
     * The handlers capture p as it was at bind time. setItemListener must have been called before
     * an item is clicked, because listener is used without a null check.
     */
    private void bindListeners(ServiceViewHolder holder, int p) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(recyclerView,view,p,serviceInfos.get(p));
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick(recyclerView,view,p,serviceInfos.get(p));
                // Consumed, so the click listener does not also fire when the finger lifts.
                return true;
            }
        });
    }

    public void setItemListener(ServiceItemListener l){
        listener = l;
    }
    public List<AccessibilityServiceInfo> getServiceInfos(){
        return serviceInfos;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. Shows the
     * service's icon, label and summary; without a summary, a text built from the
     * application label is shown.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param p   The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull ServiceViewHolder holder, int p) {
        bindListeners(holder,p);
        PackageManager pm = context.getPackageManager();
        AccessibilityServiceInfo info = serviceInfos.get(p);
        holder.icon.setImageDrawable(info.getResolveInfo().loadIcon(pm));
        holder.label.setText(info.getResolveInfo().loadLabel(pm));
        CharSequence label  = info.getResolveInfo().serviceInfo.applicationInfo.loadLabel(pm);
        LogUtils.log("GGGGG","label:"+label);
        // Fallback summary built from the owning application's label. It is used whenever the
        // service has no summary of its own.
        String fallbackSummary = String.format(context.getString(R.string.accessibility_manager_nonsummary_format),
                String.valueOf(label));
        LogUtils.log("GGGGG","strf:"+fallbackSummary);
        // AccessibilityServiceInfo.loadSummary exists only from API 26. Older devices always get
        // the fallback text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence summary = info.loadSummary(pm);
            LogUtils.log("GGGGG","summary:"+summary);
            // String.valueOf turns a null summary into "null", so a missing summary falls back to
            // fallbackSummary.
            if (!"null".equals(String.valueOf(summary)))
                holder.summary.setText(summary);
            else
                holder.summary.setText(fallbackSummary);
        }
        else
            holder.summary.setText(fallbackSummary);
    }

    /**
     * Called when RecyclerView needs a new {@link ServiceViewHolder} of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @NonNull
    @Override
    public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Keeps the parent so click handlers can pass it on. It stays null until the first holder
        // is created, and the cast assumes the adapter's parent is the RecyclerView itself.
        this.recyclerView = (RecyclerView) parent;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.accessibility_manager_listitem,parent,false);
        ServiceViewHolder holder = new ServiceViewHolder(view);
        return holder;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return serviceInfos.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
