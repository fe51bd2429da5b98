/*
 * Builds a floating toolbar with two entries, one opening the system accessibility settings screen
 * and one opening the app's own ServiceSettingsActivity. create gets a FloatBarBuilder, positions
 * it, appends the two items through an ItemListProcessor and sets an ItemClickCallback that maps
 * the clicked position to one of the two screens. Clicks on positions 0 and 1 post the
 * "hide_main_Pan" event, and every click then hides the toolbar. The factory is used through one
 * lazily created shared instance.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.xumijie.R;
import com.altetor.xumijie.android.accessibility.ServiceSettingsActivity;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import java.util.List;

public class AccessibilityToolbarItems implements FloatBarFactory {

    private static AccessibilityToolbarItems instance;

    /**
     * Lazily creates the shared factory; the second null check inside the lock stops two threads
     * that both saw null from each building an instance.
     */
    public static AccessibilityToolbarItems getInstance(){
        if (instance == null){
            synchronized (AccessibilityToolbarItems.class){
                if (instance == null){
                    instance = new AccessibilityToolbarItems();
                }
            }
        }
        return instance;
    }

    @Override
    public FloatBarBuilder create(final Context context, int x, int y, int gravity) {
        final FloatBarBuilder builder = FloatBarBuilder.create(context);
        builder.setPosition(x, y, gravity);
        builder.configure(builder, new FloatBarBuilder.ItemListProcessor() {
            @Override
            public List<AppItem> process(List<AppItem> list) {
                // The items are appended to the list the builder passes in, and the click callback
                // assumes they end up at position 0 (system settings) and position 1 (the app's
                // own settings).
                AppItem item1 = new AppItem();
                item1.setTitle(context.getString(R.string.accessibility_manager_system));
                list.add(item1);
                AppItem item2 = new AppItem();
                item2.setTitle(context.getString(R.string.accessibility_manager_owner));
                list.add(item2);
                return list;
            }
        });
        builder.setItemClickCallback(new FloatBarBuilder.ItemClickCallback() {
            @Override
            public void onItemClick(View itemView, int position, long id) {
                if(position==0){
                    Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    // NEW_TASK lets startActivity work even when the clicked view's context is not
                    // an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itemView.getContext().startActivity(intent);
                    EventMessage.post("hide_main_Pan");
                }else if(position==1){
                    Intent intent = new Intent();
                    intent.setClass(itemView.getContext(), ServiceSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itemView.getContext().startActivity(intent);
                    EventMessage.post("hide_main_Pan");
                }
                // Runs for every position, including any outside 0 and 1, so the toolbar closes
                // after any tap.
                builder.hide();
            }
        });
        return builder;
    }
}
