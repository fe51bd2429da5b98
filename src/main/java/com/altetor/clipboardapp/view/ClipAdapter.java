/*
 * Binds a list of ClipData to the rows of a TaoRecyclerView and sends row and button clicks to a
 * single ItemActionListener. The list passed to the constructor is kept by reference and only ever
 * changed in place: sorting and selection edit it directly, while deletes, searches and reloads
 * query LitePal and then refill it from the result. Every change ends with notifyDataSetChanged or
 * notifyItemChanged so the rows are rebound. Because the refill creates fresh objects, it loses
 * selection, button-bar state and any earlier sort. onCreateViewHolder keeps the parent view,
 * which must be a TaoRecyclerView, so that clicks on a row can be mapped back to positions.
 */
package com.altetor.clipboardapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.clipboardapp.ClipBoardColors;
import com.altetor.clipboardapp.ClipBoardLayouts;
import com.altetor.clipboardapp.ClipIds;
import com.altetor.clipboardapp.db.ClipData;
import com.altetor.gglibrary.system.LogUtils;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.litepal.LitePal;

public class ClipAdapter extends RecyclerView.Adapter<ClipAdapter.ClipViewHolder>
        implements  View.OnClickListener,
        View.OnLongClickListener{
    private final Context context;

    /**
     * Set in onCreateViewHolder and null before the first holder is created; onClick and
     * onLongClick use it to turn a clicked row into its adapter position.
     */
    protected TaoRecyclerView recyclerView;

    /**
     * Flips the flag in memory and rebinds only this row, so onBindViewHolder shows or hides its
     * button bar; position must be inside clips.
     */
    public void toggleButtonVisibility(int position) {
        LogUtils.debug("TaoAdapter", "afterClick:afterClick in adapter" );
        ClipData item = clips.get(position);

        item.setShowButton(!item.isShowButton());
        notifyItemChanged(position);
    }

    /**
     * Implemented by TaoRecyclerView; onItemLongClick's return value becomes the result of the
     * view's long-click handler.
     */
    public interface ItemActionListener {
        boolean onItemLongClick(ClipAdapter adapter, View view, ClipData item, int position);
        void onItemClick(ClipAdapter adapter, View view, ClipData item, int position);
    }

    private ItemActionListener itemActionListener;

    /**
     * The caller's own list object; it is never replaced, so outside holders of the same list see
     * every clear and refill.
     */
    private final ArrayList<ClipData> clips;

    public ClipAdapter(Context context,ArrayList<ClipData> clips) {
        this.context = context;
        this.clips = clips;

        logItemIds();
    }

    /**
     * Issues one database delete per selected item, keyed on content plus saveTime, then replaces
     * the whole list with every row still stored. For example, with 3 items of which 2 are
     * selected, two deletes run and the list is refilled with 1 row in database order.
     */
    public void deleteSelected(){
        for (int i = 0; i < clips.size(); i++) {
            ClipData model = clips.get(i);

            String content = model.getContent();
            long saveTime = model.getSaveTime();
            if (model.isSelected()) {
                // saveTime is passed as a string because the placeholder arguments of the
                // condition are strings.
                LitePal.deleteAll(ClipData.class,"content=? and saveTime=?",content,String.valueOf(saveTime));

            }
        }
        clips.clear();

        ArrayList<ClipData> clipList= (ArrayList<ClipData>) LitePal.findAll(ClipData.class);
        // 直接从数据库刷新
        clips.addAll(clipList);
        notifyDataSetChanged();
    }
    /**
     * Deletes the row behind one list position, usually the position read from a delete button's
     * tag, then reloads everything as deleteSelected does.
     */
    public void deleteAt(int position){
        ClipData clipData = clips.get(position);
        LitePal.deleteAll(ClipData.class,"content=? and saveTime=?",clipData.getContent(),String.valueOf(clipData.getSaveTime()));
        clips.clear();

        ArrayList<ClipData> clipList= (ArrayList<ClipData>) LitePal.findAll(ClipData.class);
        // 直接从数据库刷新
        clips.addAll(clipList);
        notifyDataSetChanged();
    }
    public void clearSelection() {
        for (int i = 0; i < clips.size(); i++) {
            ClipData model = clips.get(i);
            model.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null at or past the end of the list; a negative position still throws.
     */
    public ClipData getItem(int position) {
        return position < clips.size() ? clips.get(position) : null;
    }

    /**
     * Builds a new filtered list on each call, so the cost grows with the list size.
     */
    public int getSelectedCount() {
        return getSelectedItems().size();
    }

    public ArrayList<ClipData> getSelectedItems() {
        ArrayList<ClipData> list = new ArrayList<>();

        for (ClipData model : clips) {
            if (model.isSelected()) {
                list.add(model);
            }
        }

        return list;
    }

    public void invertSelection() {
        for (int i = 0; i < clips.size(); i++) {
            ClipData model = clips.get(i);
            model.setSelected(!model.isSelected());
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ClipViewHolder holder, int position) {
        ClipData clipData = clips.get(position);
        holder.contentText.setText(clipData.getContent());

        // Turns the millisecond saveTime into a year/month/day hour:minute:second string in the
        // device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINESE);
        Date date = new Date();
        date.setTime(clipData.getSaveTime());
        String str = sdf.format(date);
        holder.timeText.setText(str);
        // 为视图设置位置标签和点击监听
        holder.timeText.setTag(position);
        holder.timeText.setOnClickListener(this);

        holder.copyButton.setOnClickListener(this);
        holder.copyButton.setTag(position);

        holder.writeButton.setOnClickListener(this);
        holder.writeButton.setTag(position);

        holder.deleteButton.setOnClickListener(this);
        holder.deleteButton.setTag(position);


        // Both branches set a value because holders are recycled; without the else, a reused row
        // would keep the previous item's colour or bar visibility.
        if (clips.get(position).isSelected()) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, ClipBoardColors.selectedColor));
        } else{
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, ClipBoardColors.backgroundColor));
        }
        if (clips.get(position).isShowButton()) {
            holder.buttonBar.setVisibility(View.VISIBLE);
        } else{
            holder.buttonBar.setVisibility(View.GONE);
        }

    }


    /**
     * Finds its child views once when created, so binding does not repeat the lookups.
     */
    class ClipViewHolder extends RecyclerView.ViewHolder {


        TextView contentText;
        TextView timeText;
        LinearLayoutCompat buttonBar;
        Button copyButton;
        Button deleteButton;
        Button writeButton;

        ClipViewHolder(View view) {
            super(view);
            contentText = view.findViewById(ClipIds.contentText);
            timeText = view.findViewById(ClipIds.timeText);
            copyButton = view.findViewById(ClipIds.copyButton);
            deleteButton = view.findViewById(ClipIds.deleteButton);
            writeButton = view.findViewById(ClipIds.writeButton);
            buttonBar = view.findViewById(ClipIds.buttonBar);
        }

    }
    @Override
    public ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast throws ClassCastException if the adapter is attached to a plain RecyclerView.
        recyclerView  = (TaoRecyclerView) parent;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ClipBoardLayouts.itemLayout, parent, false);
        // The row root gets both listeners here, while the buttons and time text get their click
        // listener at bind time.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        return new ClipViewHolder(itemView);
    }

    /**
     * Orders the list using the default locale's Collator; positive=true sorts ascending. For
     * example, comparing "b" with "a" gives a value above 0, so the method returns 1 and "a" comes
     * first; with positive=false it returns -1 and "b" comes first.
     */
    public void sortByContent(boolean positive) {
        Collections.sort(clips, new Comparator<ClipData>() {
            @Override
            public int compare(ClipData o1, ClipData o2) {
                Comparator cmp = Collator.getInstance();
                if(cmp.compare(o1.getContent(),o2.getContent())>0)
                {
                    return positive? 1:-1;
                }
                else if(cmp.compare(o1.getContent(),o2.getContent())<0)
                {
                    return positive? -1:1;
                }
                else {
                    return 0;
                }
            }
        });
        notifyDataSetChanged();
    }
    /**
     * positive=true puts the oldest saveTime first. Equal times return 0, and Collections.sort is
     * stable, so those items keep their relative order.
     */
    public void sortByTime(boolean positive) {
        Collections.sort(clips, new Comparator<ClipData>() {
            @Override
            public int compare(ClipData o1, ClipData o2) {

                if (o1.getSaveTime() > o2.getSaveTime())
                {
                    return positive ? 1 : -1;
                }
                else if (o1.getSaveTime() < o2.getSaveTime())
                {
                    return positive ? -1 : 1;
                }
                else {
                    return 0;
                }
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Replaces the list with rows whose content contains the query, using a SQL LIKE match. An
     * empty query becomes "%%" and matches every row, and any % or _ inside the query act as
     * wildcards.
     */
    public void search(String query) {
        LogUtils.debug("TaoAdapter", "query:"+"query in adapter");
        // 在数据库中进行模糊查询
        ArrayList<ClipData> clipList= (ArrayList<ClipData>) LitePal.where("content like ?","%"+query+"%").find(ClipData.class);
        LogUtils.debug("TaoAdapter", "query:"+clipList.size());
        clips.clear();
        clips.addAll(clipList);
        notifyDataSetChanged();
    }

    /**
     * Refills the list with all stored rows in database order, which drops any sort, selection or
     * open button bar.
     */
    public void reloadAll() {
        clips.clear();
        ArrayList<ClipData> clipList = (ArrayList<ClipData>) LitePal.findAll(ClipData.class);
        clips.addAll(clipList);
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the end are ignored; otherwise the flag is set and every row is
     * rebound, not just this one.
     */
    public void setItemSelected(int position, boolean select) {
        if (position < clips.size()) {
            ClipData model = clips.get(position);
            model.setSelected(select);

            notifyDataSetChanged();
        }
    }
    public void selectAll() {
        for (int i = 0; i < clips.size(); i++) {
            ClipData model = clips.get(i);
            model.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    public void logItemIds() {

        for (int i = 0; i < clips.size(); i++) {
            LogUtils.debug("ddddid:", clips.get(i).getId()+"");
        }
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return clips.size();
    }

    @Override
    public long getItemId(int position){
        return super.getItemId(position);
    }

    /**
     * A tap on the row root is located through the RecyclerView, because only child views carry a
     * position tag.
     */
    @Override
    public void onClick(View v) {
        int position;
        if(v.getId() == ClipIds.itemRoot){
            position = recyclerView.getChildAdapterPosition(v);
        }else{
            position= (Integer) v.getTag();
        }

        ClipData item = clips.get(position);
        if (itemActionListener != null) {
            itemActionListener.onItemClick(this, v, item, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only row roots have a long-click listener, so the position always comes from the
        // RecyclerView.
        int position = recyclerView.getChildAdapterPosition(v);
        if (itemActionListener != null) {
            ClipData item = clips.get(position);
            return itemActionListener.onItemLongClick(this, v, item, position);
        } else {
            return false;
        }
    }
}
