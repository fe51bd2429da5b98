package com.altetor.extractoruiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.altetor.extractoruiapp.jieba.AppCard;
import com.altetor.extractoruiapp.jieba.ImageCard;
import com.altetor.gglibrary.system.PackageUtils;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The pages of the extractor sheet, one per title: 0 the words of the captured text, 1 the
 * captured image (ImageCard), 2 the app it came from (AppCard). Set the words, bitmap and package
 * before the pager builds the pages.
 */
public class CardPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<String> titles;
    private ArrayList<String> words = new ArrayList<>();
    private Bitmap bitmap;
    private String packageName;

    public CardPagerAdapter(Context context, List<String> titles) {
        this.context = context;
        this.titles = titles;
    }

    public void setWords(ArrayList<String> words) {
        this.words = words;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = position == 0 ? createWordsPage() : position == 1 ? createImagePage() : createAppPage();
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /** One chip per word, in the order of the text, wrapping into rows. */
    private View createWordsPage() {
        ChipGroup group = new ChipGroup(context);
        for (String word : words) {
            Chip chip = new Chip(context);
            chip.setText(word);
            group.addView(chip);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(group);
        return scrollView;
    }

    private View createImagePage() {
        ImageCard card = new ImageCard(context, null);
        card.setImageViewBitmap(bitmap);
        return card;
    }

    /** A package that is not installed (such as "null") gives an empty map, handed on as null, and no icon. */
    private View createAppPage() {
        AppCard card = new AppCard(context, null);
        HashMap<String, String> appInfo = PackageUtils.getAppInfo(context, packageName);
        card.setAppInfo(appInfo.isEmpty() ? null : appInfo);
        card.showAppLabel();
        card.showPackageName();
        card.showDetailList();
        card.setAppIcon(PackageUtils.getAppIcon(context, packageName));
        return card;
    }
}
