/*
 * Builds a floating toolbar of three extraction modes and, on any click, puts the shared floating
 * button back on screen. create positions a FloatBarBuilder, appends the three labels through an
 * ItemListProcessor and sets a click callback. The callback first records the chosen tab and posts
 * "hide_main_Pan". It then rebuilds the FloatButton obtained from ButtonFactory with a background,
 * a centred icon sized from the screen width and its floating state, shows it, and only then hides
 * the toolbar.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.extractoruiapp.SegmentDialogManager;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.contracts.ButtonFactory;
import com.altetor.xumijie.view.contracts.FloatButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import java.util.List;

/**
 * Toolbar factory whose three entries set SegmentDialogManager's start tab to the clicked position
 * and then bring the floating button back.
 */
public class ExtractorToolbarItems implements FloatBarFactory {

    private static ExtractorToolbarItems instance;

    /**
     * Lazily creates the shared factory; the inner null check under the lock keeps racing threads
     * from creating two instances.
     */
    public static ExtractorToolbarItems getInstance(){
        if (instance == null){
            synchronized (ExtractorToolbarItems.class){
                if (instance == null){
                    instance = new ExtractorToolbarItems();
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
                // Positions 0, 1 and 2 map to start tabs 0, 1 and 2 in the click callback, so the
                // order of these labels matters.
                String[] itemList = new String[]{"文字", "图片", "应用",};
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
                // Positions other than 0 to 2 match no case, so the start tab is left unchanged
                // and no hide event is posted, but the code still goes on to restore the button
                // below.
                switch (position){
                    case 0:
                        SegmentDialogManager.getInstance().setStartTab(0);
                        EventMessage.post("hide_main_Pan");
                        break;
                    case 1:
                        SegmentDialogManager.getInstance().setStartTab(1);
                        EventMessage.post("hide_main_Pan");
                        break;
                    case 2:
                        SegmentDialogManager.getInstance().setStartTab(2);
                        EventMessage.post("hide_main_Pan");
                        break;
                }
                // Looks up the shared floating button by class name; the cast relies on
                // ButtonFactory returning a FloatButton for that key.
                FloatButton float_button = (FloatButton) ButtonFactory.getSingleton(itemView.getContext(), FloatButton.class.getName());
                float_button.setBackground(AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_float_button_circle_backgroud));
                // A new icon view is built on each click, from the icon resource that
                // ButtonFactory reports for FloatButton.
                final AppCompatImageView iconImageView = new AppCompatImageView(itemView.getContext());
                int resId = ButtonFactory.getIconResource(itemView.getContext(), FloatButton.class.getName());
                iconImageView.setImageDrawable(AppCompatResources.getDrawable(itemView.getContext(), resId));
                iconImageView.setPadding(15, 15, 15, 15);
                // the button takes a seventh of the screen width
                int default_size = ScreenUtils.getOrientedRealSize(itemView.getContext())[0] / 7;
                float_button.setGravity(Gravity.CENTER);
                // Worked example: with an oriented width of 1080 pixels, default_size is 1080 / 7
                // = 154 (integer division), so the icon is 154 - 15 = 139 pixels square, with 15
                // pixels of padding on each side inside it.
                int iconSize = default_size - 15;
                float_button.addView(iconImageView, iconSize, iconSize);
                // The button is put into its floating state and shown before the toolbar hides, so
                // the button is already back when the toolbar closes.
                float_button.setFloatingState(true);
                float_button.show();
                builder.hide();
            }
        });
        return builder;
    }
}
