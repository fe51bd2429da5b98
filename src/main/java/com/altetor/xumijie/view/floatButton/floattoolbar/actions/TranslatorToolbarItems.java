package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.Context;
import android.view.View;

import com.altetor.ftranslateapp.translator.Translator;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import java.util.List;

/**
 * Toolbar factory of the translator button (TranslatorButton) with one entry that opens the
 * floating translator dialog.
 */
public class TranslatorToolbarItems implements FloatBarFactory {

    private static TranslatorToolbarItems instance;

    public static TranslatorToolbarItems getInstance(){
        if (instance == null){
            synchronized (TranslatorToolbarItems.class){
                if (instance == null){
                    instance = new TranslatorToolbarItems();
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
                String[] itemList = new String[]{"翻译器",};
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
                    // The one shared translator dialog, an overlay of the service's context.
                    Translator.getSingleInstance(itemView.getContext()).get(0).show();
                    EventMessage.post("hide_main_Pan");
                }
                builder.hide();
            }
        });
        return builder;
    }
}
