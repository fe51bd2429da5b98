/*
 * Builds a floating toolbar with one notice-management entry. A click on position 0 opens
 * NoticeManagerPreferenceActivity in a new task. For every position the callback also sends an
 * ACCESSIBILITY_ACTION broadcast with global_action set to 0, posts "hide_main_Pan" and hides the
 * toolbar.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.noticemanager.NoticeManagerPreferenceActivity;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import java.util.List;

public class NoticeToolbarItems implements FloatBarFactory {

    private static NoticeToolbarItems instance;

    /**
     * Lazily creates the shared factory, with a second null check under the lock so that racing
     * threads build only one instance.
     */
    public static NoticeToolbarItems getInstance(){
        if (instance == null){
            synchronized (NoticeToolbarItems.class){
                if (instance == null){
                    instance = new NoticeToolbarItems();
                }
            }
        }
        return instance;
    }

    @Override
    public FloatBarBuilder create(Context context, int x, int y, int gravity) {
        final FloatBarBuilder builder = FloatBarBuilder.create(context);
        builder.setPosition(x, y, gravity);
        builder.configure(builder, new FloatBarBuilder.ItemListProcessor() {
            @Override
            public List<AppItem> process(List<AppItem> list) {
                // A single label means position 0 is the only position the switch below handles.
                String[] itemList = new String[]{"通知管理",};
                for (int i=0; i<itemList.length; i++) {
                    AppItem item = new AppItem();
                    item.setTitle(itemList[i]);
                    list.add(item);
                }
                return list;
            }
        });
        builder.setItemClickCallback(new FloatBarBuilder.ItemClickCallback() {
            @Override
            public void onItemClick(View itemView, int position, long id) {
                // This intent is not the one that opens the settings screen; it becomes the
                // broadcast sent after the switch.
                Intent intent = new Intent();
                intent.setAction("com.example.xumijie.action.ACCESSIBILITY_ACTION");
                switch (position){
                    case 0:
                        // A separate intent opens the preference screen, and NEW_TASK allows it to
                        // start from the floating view's context.
                        Intent settingsIntent = new Intent();
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settingsIntent.setClass(itemView.getContext(), NoticeManagerPreferenceActivity.class);
                        itemView.getContext().startActivity(settingsIntent);
                        break;
                }
                // global_action 0 is the same value the global-action toolbar sends when a
                // position matched none of its cases.
                intent.putExtra("global_action", 0);
                itemView.getContext().sendBroadcast(intent);
                EventMessage.post("hide_main_Pan");
                builder.hide();
            }
        });
        return builder;
    }
}
