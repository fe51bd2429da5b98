/*
 * A RecyclerView that runs selection mode for a ClipAdapter. setAdapter registers it as the
 * adapter's ItemActionListener; long clicks then switch selection mode on or off, and plain clicks
 * either toggle an item's selection or act on the row and its buttons. singleClickMode is the mode
 * flag, and setToolBarController keeps the bottom menu and top title in line with it. Selection
 * counts go to an optional ToolbarStyler and SelectionChangeListener. Forwarding methods such as
 * sortByTime or search skip the call when no ClipAdapter has been set, so setAdapter and the
 * toolbar setters should run before the user interacts.
 */
package com.altetor.clipboardapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.altetor.clipboardapp.ClipIds;
import com.altetor.clipboardapp.ClipStrings;
import com.altetor.clipboardapp.db.ClipData;
import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.system.ClipboardHelper;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.VibrateUtils;

import java.util.ArrayList;

public class TaoRecyclerView extends RecyclerView implements ClipAdapter.ItemActionListener {

    private static final String TAG = TaoRecyclerView.class.getSimpleName();

    /**
     * Message of the AdapterTypeException that setAdapter logs.
     */
    private final String adapterError = "The adapter of this RecyclerView is not extending the MultiChoiceAdapter class";

    private StaggeredGridLayoutManager layoutManager;

    private Toolbar topToolBar;
    private Toolbar bottomToolBar;

    /**
     * Set only by setAdapter when it is given a ClipAdapter; any other adapter type leaves the
     * previous value in place.
     */
    private ClipAdapter adapter;

    private ToolbarStyler selectionHelper;

    private SelectionChangeListener selectionListener = null;

    /**
     * Set to true together with selectionHelper by attachDialog or attachActivity; until then,
     * count updates to the toolbar helper are skipped.
     */
    private boolean helperAttached = false;

    /**
     * True while selection mode is on: clicks then toggle selection instead of acting on the item.
     */
    private boolean singleClickMode = false;
    public boolean isSingleClickMode() {
        return singleClickMode;
    }

    public TaoRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Vibrates for 100 ms only when no item is selected. It is called before the selection
     * changes, so it reflects the state before the change.
     */
    private void vibrateIfNothingSelected() {
    if (adapter.getSelectedCount() == 0)
        VibrateUtils.vibrate(getContext(), 100L);
    }

    private void notifySelectionChanged(int selectedCount) {
        if (helperAttached && selectionHelper != null) {
            selectionHelper.updateToolbar(selectedCount);
        }
    }

    /**
     * Does nothing without a bottom toolbar. The menu must contain all five ids, or findItem
     * returns null and setVisible throws. Leaving selection mode also resets the top toolbar's
     * title, so the top toolbar must be set before then.
     */
    private void setToolBarController(boolean selectionMode) {
        if (bottomToolBar == null) {
            return;
        }
        Menu menu = bottomToolBar.getMenu();
        MenuItem selectAllItem = menu.findItem(ClipIds.selectAll);
        MenuItem sortByTimeItem = menu.findItem(ClipIds.sortByTime);
        MenuItem sortByContentItem = menu.findItem(ClipIds.sortByContent);
        MenuItem deleteItem = menu.findItem(ClipIds.delete);

        MenuItem searchItem = menu.findItem(ClipIds.search);

        if(!selectionMode) {
            selectAllItem.setVisible(false);
            sortByTimeItem.setVisible(false);
            sortByContentItem.setVisible(false);
            deleteItem.setVisible(false);
            searchItem.setVisible(true);
            topToolBar.setTitle(getContext().getString(ClipStrings.appName));
        }else {
            selectAllItem.setVisible(true);
            sortByTimeItem.setVisible(true);
            sortByContentItem.setVisible(true);
            deleteItem.setVisible(true);
            searchItem.setVisible(false);
        }
    }

    /**
     * Shows or hides the button bar of the row at this position.
     */
    public void afterClick(int position) {
        LogUtils.debug("TaoAdapter", "afterClick:mTaoAdapter " );
        if (adapter != null) {
            LogUtils.debug("TaoAdapter", "afterClick:mTaoAdapter Not null" );
            adapter.toggleButtonVisibility(position);
        }
    }

    private void setTopToolBarTitleWhenSelect(int selectedCount) {
    }
    /**
     * Ascending order by content.
     */
    public void sortByContent() {
        if (adapter != null) {
            adapter.sortByContent(true);
        }
    }
    public void sortByTime() {
        if (adapter!= null) {
            adapter.sortByTime(true);
        }
    }

    public void deleteSelected() {
        if (adapter != null) {

            adapter.deleteSelected();

        }
    }

    public void deleteAt(int position) {
        if (adapter != null) {
            adapter.deleteAt(position);
        }
    }
    /**
     * Descending by content; calls the adapter directly without a null check.
     */
    public void sortByContentDescending() {

            adapter.sortByContent(false);

    }

    public void sortByTimeDescending() {
        if (adapter != null) {
            adapter.sortByTime(false);
        }
    }
    /**
     * Clears the selection before reporting, so both the toolbar helper and the listener receive a
     * selected count of 0. Returns false only when no adapter is set.
     */
    public boolean exitSelectionMode(boolean exitFromActionModel) {
        if (adapter != null) {
            vibrateIfNothingSelected();
            showToolBarIfSingleClick();
            adapter.clearSelection();
            setToolBarController(false);
            setSingleClickMode(false);
            notifySelectionChanged(adapter.getSelectedCount());
            setTopToolBarTitleWhenSelect(adapter.getSelectedCount());
            if (selectionListener != null)
                selectionListener.onSelectionChanged(adapter.getSelectedCount(), adapter.getItemCount());
            return true;
        } else {
            return false;
        }
    }

    public void invertSelection() {
        if (adapter != null) {
            adapter.invertSelection();
        }
    }

    public void search(String query) {
        LogUtils.debug("TaoAdapter", "query:mTaoAdapter" );
        if (adapter != null) {
            LogUtils.debug("TaoAdapter", "query:mTaoAdapter Not null" );
            adapter.search(query);
        }
    }

    public void reloadAll() {
        if (adapter != null) {
            adapter.reloadAll();
        }
    }

    /**
     * After this call the selected count equals the item count; with 5 items, the listener
     * receives (5, 5).
     */
    public boolean selectAll() {
        if (adapter != null) {
            vibrateIfNothingSelected();
            adapter.selectAll();
            notifySelectionChanged(adapter.getSelectedCount());
            setTopToolBarTitleWhenSelect(adapter.getSelectedCount());
            if (selectionListener != null)
                selectionListener.onSelectionChanged(adapter.getSelectedCount(), adapter.getItemCount());

            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any helper attached earlier; attachActivity below does the same for an activity.
     */
    public void attachDialog(androidx.appcompat.app.AppCompatDialog dialog, Toolbar toolbar, String title, String selectionTitle) {
        selectionHelper = new ToolbarStyler(dialog, this, toolbar, title, selectionTitle);
        helperAttached = true;
    }

    public void attachActivity(BaseActivity activity, Toolbar toolbar, String title, String selectionTitle) {
        selectionHelper = new ToolbarStyler(activity, this, toolbar, title, selectionTitle);
        helperAttached = true;
    }

    /**
     * Shows the selection-mode menu only while selection mode is on.
     */
    public void showToolBarIfSingleClick(){
        if (singleClickMode) {
            setToolBarController(true);
        }
    }

    @Override
    public boolean onItemLongClick(ClipAdapter adapter, View view, ClipData item, int position) {
        if (isSingleClickMode()){

            setSingleClickMode(false);
            adapter.clearSelection();
            setToolBarController(false);
        }else {

            setSingleClickMode(true);
            adapter.setItemSelected(position, true);
            notifySelectionChanged(this.adapter.getSelectedCount());
            setTopToolBarTitleWhenSelect(this.adapter.getSelectedCount());
            setToolBarController(true);
        }


        return true;
    }

    @Override
    public void onItemClick(ClipAdapter adapter, View view, ClipData item, int position) {
        if (isSingleClickMode()){

            // Toggles just this item: unselected becomes selected and selected becomes unselected,
            // then the new count is passed on.
            adapter.setItemSelected(position, !adapter.getItem(position).isSelected());
            notifySelectionChanged(this.adapter.getSelectedCount());
            setTopToolBarTitleWhenSelect(this.adapter.getSelectedCount());

        } else {
            // click children
            if(view.getId() == ClipIds.itemRoot){
                // A tap on the row body shows or hides its button bar.
                LogUtils.debug("TaoAdapter", "afterClick:isInSingleClickMode()"+isSingleClickMode());
                if (!isSingleClickMode()){
                    afterClick(position);
                    LogUtils.debug("TaoAdapter", "afterClick:isInSingleClickMode()"+isSingleClickMode());
                }
                Toast.makeText(view.getContext(), "on click",Toast.LENGTH_LONG).show();
            } else if (view.getId() == ClipIds.deleteButton){
                // Deletes the row from the database and reloads the list, so every later row moves
                // up one position.
                deleteAt(position);
                LogUtils.debug("TaoAdapter"," deleteSelectPosition:"+position);

                Toast.makeText(view.getContext(), "on click delete",Toast.LENGTH_LONG).show();
            }else if (view.getId() == ClipIds.copyButton){
                // Puts the item's text on the system clipboard through the helper, with a fixed
                // label.
                ClipboardHelper.getInstance().setText("魔方剪切板",item.getContent());
                Toast.makeText(view.getContext(), "on click copy",Toast.LENGTH_LONG).show();
            }else if (view.getId() == ClipIds.writeButton){
                // The write button only shows a toast.
                Toast.makeText(view.getContext(), "on click write ",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Needs a ClipAdapter set first; this and the two getters below call the adapter without
     * checking for null.
     */
    public int getAllItemCount() {
        return adapter.getItemCount();
    }

    public int getSelectedItemCount() {
        return adapter.getSelectedCount();
    }

    /**
     * Returns a new raw list holding only the selected items on each call.
     */
    public ArrayList getSelectedItemList() {
        return adapter.getSelectedItems();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof ClipAdapter) {
            this.adapter = (ClipAdapter) adapter;
            this.adapter.setItemActionListener(this);
        } else {
            try {
                throw new AdapterTypeException(adapterError);
            } catch (AdapterTypeException e) {
                LogUtils.error(TAG, LogUtils.getStackTrace(e));
            }
        }
    }

    public void setBottomToolBar(Toolbar bottomToolBar) {
        this.bottomToolBar = bottomToolBar;
    }

    public void setMultiChoiceSelectionListener(SelectionChangeListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Each call creates a new layout manager, here with columnNumber vertical columns;
     * setRecyclerRowNumber below uses horizontal rows instead.
     */
    public void setRecyclerColumnNumber(int columnNumber) {
        layoutManager = new StaggeredGridLayoutManager(columnNumber, StaggeredGridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
    }

    public void setRecyclerRowNumber(int rowNumber) {
        layoutManager = new StaggeredGridLayoutManager(rowNumber, StaggeredGridLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
    }

    /**
     * Sets only the flag; the toolbar menu is not updated here.
     */
    public void setSingleClickMode(boolean singleClickMode) {
        this.singleClickMode = singleClickMode;
    }

    public void setTopToolBar(Toolbar topToolBar) {
        this.topToolBar = topToolBar;
    }
}
