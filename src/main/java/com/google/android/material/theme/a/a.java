package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a context with the theme overlay declared in a view's style.
 */
public class a {

    /**
     * Order matters: index 0 is android:theme and index 1 is R.attr.theme, and a() prefers index 0.
     */
    private static final int[] a = {
            android.R.attr.theme,
            R.attr.theme
    };

    private static final int[] b = {
            R.attr.materialThemeOverlay
    };

    /**
     * Returns the android:theme id when set, otherwise the second attribute's id, and 0 when
     * neither is set.
     */
    private static int a(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, a);
        int id = array.getResourceId(0, 0);
        int id2 = array.getResourceId(1, 0);
        array.recycle();
        return id == 0 ? id2 : id;
    }

    private static int b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
        int id = array.getResourceId(0, 0);
        array.recycle();
        return id;
    }

    /**
     * Wraps the given context with the overlay theme found in the style, unless it is already wrapped with it.
     * @param context origin context
     * @param attrs attributes
     * @param defStyleAttr default style attribute
     * @param defStyleRes default style
     * @return resolved context
     */
    public static Context c(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // 0 means the style declares no overlay, and the context is returned unchanged.
        int themeOverlayId = b(context, attrs, defStyleAttr, defStyleRes);
        boolean wrapped = false;
        // If the context is a ContextThemeWrapper whose getThemeResId() already equals this id, it is not wrapped a second
        // time.
        if (context instanceof ContextThemeWrapper) {
            int wrappedId = ((ContextThemeWrapper) context).getThemeResId();
            wrapped = (wrappedId == themeOverlayId);
        }
        if (themeOverlayId != 0 && !wrapped) {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, themeOverlayId);
            int themeId = a(context, attrs);
            if (themeId != 0) {
                // Applied with force after the overlay, so values from the view's own theme
                // attribute win over the overlay's.
                contextThemeWrapper.getTheme().applyStyle(themeId, true);
            }
            return contextThemeWrapper;
        } else {
            return context;
        }
    }
}
