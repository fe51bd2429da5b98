/*
 * Builds a floating toolbar with a single clipboard entry that opens ClipBoardDialog. create
 * positions a FloatBarBuilder, appends the entry through an ItemListProcessor and sets a click
 * callback. A click on position 0 shows the dialog and posts "hide_main_Pan". The toolbar is then
 * hidden whatever position was clicked.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.Context;
import android.view.View;

import com.altetor.clipboardapp.ClipBoardDialog;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import java.util.List;

public class ClipboardToolbarItems implements FloatBarFactory {

    private static ClipboardToolbarItems instance;

    /**
     * Lazily creates the shared factory, checking for null again inside the lock so that racing
     * threads create only one instance.
     */
    public static ClipboardToolbarItems getInstance(){
        if (instance == null){
            synchronized (ClipboardToolbarItems.class){
                if (instance == null){
                    instance = new ClipboardToolbarItems();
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
                // One label gives one item, so position 0 is the only position the click callback
                // acts on.
                String[] itemList = new String[]{"剪切板",};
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
                    // The dialog uses the clicked view's context rather than the one given to
                    // create, and it is given the app's own dialog style as its theme.
                    ClipBoardDialog dialog = new ClipBoardDialog(itemView.getContext(), R.style.Theme_AppCompat_Dialog_Mine);
                    dialog.show();
                    EventMessage.post("hide_main_Pan");
                }
                builder.hide();
            }
        });
        return builder;
    }
}
