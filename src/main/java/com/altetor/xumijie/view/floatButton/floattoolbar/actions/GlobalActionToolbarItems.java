/*
 * Builds a floating toolbar of nine system actions and turns each click into a broadcast that
 * carries an AccessibilityService global action id. The label array and the switch in onItemClick
 * share one order, so item n maps to the nth case. The broadcast uses the ACCESSIBILITY_ACTION
 * action string, carries the id under "global_action" and is limited to this app's package. After
 * the broadcast the callback posts "hide_main_Pan" and hides the toolbar.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import java.util.List;

public class GlobalActionToolbarItems implements FloatBarFactory {

    private static GlobalActionToolbarItems instance;

    /**
     * Lazily creates the shared factory, checking for null again under the lock so that concurrent
     * first calls yield a single instance.
     */
    public static GlobalActionToolbarItems getInstance(){
        if (instance == null){
            synchronized (GlobalActionToolbarItems.class){
                if (instance == null){
                    instance = new GlobalActionToolbarItems();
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
                // The order of these labels must match the switch cases: 0 notifications, 1
                // recents, 2 quick settings, 3 screenshot, 4 lock screen, 5 split screen, 6 power
                // dialog, 7 media key, 8 all apps.
                String[] itemList = new String[]{"通知", "最近任务", "快捷设置", "截图", "锁屏", "分屏", "电源选项", "媒体键", "所有应用",};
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
                Intent intent = new Intent();
                intent.setAction("com.example.xumijie.action.ACCESSIBILITY_ACTION");
                // global action id passed to the accessibility service, 0 for none
                int action = 0;
                // Example: tapping the fourth label, 截图, gives position 3, so action becomes
                // GLOBAL_ACTION_TAKE_SCREENSHOT. A position outside 0 to 8 matches no case and
                // action stays 0.
                switch (position){
                    case 0:
                        action = AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
                        break;
                    case 1:
                        action = AccessibilityService.GLOBAL_ACTION_RECENTS;
                        break;
                    case 2:
                        action = AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
                        break;
                    case 3:
                        action = AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT;
                        break;
                    case 4:
                        action = AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
                        break;
                    case 5:
                        action = AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN;
                        break;
                    case 6:
                        action = AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
                        break;
                    case 7:
                        action = AccessibilityService.GLOBAL_ACTION_KEYCODE_HEADSETHOOK;
                        break;
                    case 8:
                        action = AccessibilityService.GLOBAL_ACTION_ACCESSIBILITY_ALL_APPS;
                        break;
                }
                intent.putExtra("global_action", action);
                // Limits delivery of the broadcast to receivers in this app's own package.
                intent.setPackage(itemView.getContext().getPackageName());
                // The broadcast is sent for every position, including those that left action at 0.
                itemView.getContext().sendBroadcast(intent);
                EventMessage.post("hide_main_Pan");
                builder.hide();
            }
        });
        return builder;
    }
}
