/*
 * Builds a floating toolbar from the three entries in labels: box screenshot, freehand screenshot
 * and an eye-protection tool. Every click first stores new overlay params in LayoutHolder.
 * Positions 0 and 1 then launch ShotStartUpActivity and post a sticky event that names the cut
 * mode. Position 2 stores overlay params in AppState and shows ProtectorDialog. The toolbar is
 * hidden after each click.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.screenshotapp.ShotStartUpActivity;
import com.altetor.screenshotapp.capture.LayoutHolder;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import app.common.AppState;
import app.talvadex.ProtectorDialog;

import java.util.List;

public class ScreenshotToolbarItems implements FloatBarFactory {

    private static ScreenshotToolbarItems instance;

    /**
     * Lazily creates the shared factory; the inner null check under the lock keeps concurrent
     * first calls from creating two instances.
     */
    public static ScreenshotToolbarItems getInstance(){
        if (instance == null){
            synchronized (ScreenshotToolbarItems.class){
                if (instance == null){
                    instance = new ScreenshotToolbarItems();
                }
            }
        }
        return instance;
    }

    /**
     * The order of these labels fixes the click positions: index 0 is box cut, 1 is free cut and 2
     * is the protector dialog.
     */
    private static final String[] labels = new String[]{"框选截屏", "绘制截屏", "护目工具",};

    @Override
    public FloatBarBuilder create(Context context, int x, int y, int gravity) {
        final FloatBarBuilder builder = FloatBarBuilder.create(context);
        builder.setPosition(x, y, gravity);
        builder.configure(builder, new FloatBarBuilder.ItemListProcessor() {
            @Override
            public List<AppItem> process(List<AppItem> list) {
                for (int i=0;i<labels.length;i++) {
                    AppItem item = new AppItem();
                    item.setTitle(labels[i]);
                    list.add(item);
                }
                return list;
            }
        });
        builder.setItemClickCallback(new FloatBarBuilder.ItemClickCallback() {
            @Override
            public void onItemClick(View itemView, int position, long id) {
                Intent intent = new Intent(itemView.getContext(), ShotStartUpActivity.class);
                // NEW_TASK allows the launch from a non-Activity context, and EXCLUDE_FROM_RECENTS
                // keeps the capture activity out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Runs before the position check, so the LayoutHolder params are replaced on every
                // click, including position 2 and any unmatched position.
                LayoutHolder.getInstance().setParams(OverlayParams.createOverlayParams());
                if (position==0){
                    itemView.getContext().startActivity(intent);            // select cut
                    EventMessage.post("hide_main_Pan");
                    // The mode is posted with postSticky after the launch has been requested. Its
                    // payload is the position, here 0, and the message name tells box cut apart
                    // from free cut.
                    EventMessage.postSticky("message_shotscreen_box_cut", position);
                }
                else if (position==1){
                    itemView.getContext().startActivity(intent);            // paint cut
                    EventMessage.post("hide_main_Pan");
                    EventMessage.postSticky("message_shotscreen_free_cut", position);
                }
                else if (position==2){
                    // Unlike the two capture entries, this branch posts no "hide_main_Pan" event
                    // and sets overlay params on AppState in addition to LayoutHolder.
                    AppState.getInstance().setLayoutParams(OverlayParams.createOverlayParams());
                    ProtectorDialog dialog = ProtectorDialog.getInstance(itemView.getContext());
                    dialog.show();
                }
                builder.hide();
            }
        });
        return builder;
    }
}
