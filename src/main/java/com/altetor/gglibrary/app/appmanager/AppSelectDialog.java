/*
 * Full-screen dialog that lists installed apps with checkboxes, split into user and system tabs,
 * and reports the ticked apps to an OnSelectionListener. onCreate sets the layout, wires the views
 * to an AppListController and loads both tabs; each load comes back synchronously through
 * onItemsLoaded into the AppListAdapter. The caller's package list decides which apps start
 * ticked, and the adapter keeps the user's ticks across tab switches. Confirm hands the adapter's
 * selection to the listener and then cancels; cancel closes without reporting.
 */
package com.altetor.gglibrary.app.appmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.gglibrary.AppContext;
import com.altetor.gglibrary.ViewIds;
import com.altetor.gglibrary.app.appmanager.adapter.AppListAdapter;
import com.altetor.gglibrary.ui.BaseDialog;
import com.altetor.gglibrary.window.WindowUtils;

import java.util.ArrayList;

/**
 * 选择应用的对话框
 */
public class AppSelectDialog extends BaseDialog implements View.OnClickListener, AppListCallback<AppManagerApplicationInfo> {

    private CardView cardView;
    private RecyclerView recyclerView;
    private AppCompatButton cancelButton, confirmButton;
    private AppListAdapter adapter;
    private OnSelectionListener listener;
    private final ArrayList<String> selectedPackages;
    private AppCompatButton userAppsButton, systemAppsButton;
    private AppListController loader;

    public AppSelectDialog(final Context context, ArrayList<String> selectedPackages) {
        super(context);
        // A null list becomes an empty one because the loader calls contains on it; a non-null
        // list is held as given, not copied.
        if (selectedPackages == null) {
            this.selectedPackages = new ArrayList<>();
        } else {
            this.selectedPackages = selectedPackages;
        }
    }

    /**
     * Runs after setContentView in onCreate; the MATCH_PARENT layout makes the dialog fill the
     * screen.
     */
    private void configureWindow() {
        Window window = getWindow();
        if (window != null) {
            WindowUtils.setDialogWindowType(window);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void initViews() {
        loader = new AppListController(this);
        userAppsButton = findViewById(ViewIds.btn_user_apps);
        userAppsButton.setOnClickListener(this);
        systemAppsButton = findViewById(ViewIds.btn_system_apps);
        systemAppsButton.setOnClickListener(this);
        cardView = findViewById(ViewIds.card_view);
        recyclerView = findViewById(ViewIds.recycler_view);
        cancelButton = findViewById(ViewIds.btn_cancel);
        cancelButton.setOnClickListener(this);
        confirmButton = findViewById(ViewIds.btn_confirm);
        confirmButton.setOnClickListener(this);
        adapter = new AppListAdapter(getContext(), new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Must come after setAdapter, because the load calls onItemsLoaded at once and that uses
        // adapter. Both tabs are loaded, so that the stored packages of either come back selected
        // on confirm; the user apps are shown first.
        loader.loadApps(getContext(), selectedPackages, true);
        loader.loadApps(getContext(), selectedPackages, false);
    }

    @Override
    public void onItemsLoaded(ArrayList<AppManagerApplicationInfo> items) {
        adapter.updateData(items);
    }

    @Override
    public androidx.appcompat.app.ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    /**
     * Gives the listener the adapter's own selection list, which can hold ticked apps from both
     * tabs; with no listener set the selection is dropped.
     */
    public void confirmSelection() {
        ArrayList<AppManagerApplicationInfo> selectedItems = adapter.getSelectedItems();
        if (listener != null) {
            listener.onApplicationsSelected(selectedItems);
        }
    }

    public interface OnSelectionListener {
        void onApplicationsSelected(ArrayList<AppManagerApplicationInfo> selectedItems);
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.btn_user_apps) {
            // The user tab reloads with isSystem false and the system tab with true; each reload
            // rebuilds items from selectedPackages, and the adapter then restores the user's ticks
            // and unticks.
            loader.loadApps(getContext(), selectedPackages, false);
        }
        if (v.getId() == ViewIds.btn_system_apps) {
            loader.loadApps(getContext(), selectedPackages, true);
        }
        if (v.getId() == ViewIds.btn_cancel) {
            //取消
            cancel();
        }

        if (v.getId() == ViewIds.btn_confirm) {
            //确定
            confirmSelection();
            // The listener runs before the dialog is cancelled, while it is still showing.
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls need it; the window is
        // configured last.
        setContentView(AppContext.layout_app_manager_dialog);
        initViews();
        configureWindow();
    }
}
