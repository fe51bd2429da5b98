package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.Context;
import android.view.View;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.activitywindow.CurrentActivityWindow;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import app.splash.SplashDialog;

import java.util.List;

/**
 * Toolbar factory of the tool button (ToolButton): position 0 opens the app-switch splash
 * setting and position 1 shows the current-activity window.
 */
public class ToolToolbarItems implements FloatBarFactory {

    private static ToolToolbarItems instance;

    public static ToolToolbarItems getInstance(){
        if (instance == null){
            synchronized (ToolToolbarItems.class){
                if (instance == null){
                    instance = new ToolToolbarItems();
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
                String[] itemList = new String[]{"启动画面", "当前活动",};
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
                if (position == 0){
                    new SplashDialog(itemView.getContext()).show();
                    EventMessage.post("hide_main_Pan");
                } else if (position == 1){
                    CurrentActivityWindow.getInstance(itemView.getContext()).show();
                    EventMessage.post("hide_main_Pan");
                }
                builder.hide();
            }
        });
        return builder;
    }
}
