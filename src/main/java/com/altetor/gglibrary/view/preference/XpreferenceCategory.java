/*
 * Adds a configurable background tint to an AndroidX preference category. Each time the row is
 * bound, its existing item background is tinted with the color stored in `backgroundColor`.
 */
package com.altetor.gglibrary.view.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class XpreferenceCategory extends PreferenceCategory {
    private static final String TAG = XpreferenceCategory.class.getSimpleName();
    /**
     * Holds a color resource id, not an ARGB value, because it is resolved through
     * `ContextCompat.getColor`. Categories inflated from XML keep the white default.
     */
    private int backgroundColor = android.R.color.white;


    /**
     * `color` must be a color resource id such as `android.R.color.white`. A raw color int would
     * fail to resolve in `onBindViewHolder`.
     */
    public XpreferenceCategory(Context context, int color) {
        super(context);
        this.backgroundColor = color;
    }

    public XpreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onAttached() {
        super.onAttached();
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // 按背景色资源给条目背景着色
        Drawable background = holder.itemView.getBackground();
        DrawableCompat.setTint(background, ContextCompat.getColor(getContext(), backgroundColor));
        holder.itemView.setBackground(background);
    }

}
