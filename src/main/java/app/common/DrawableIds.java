/*
 * Shared constant holding the navigation icon's drawable resource id.
 */
package app.common;

import com.altetor.xumijie.R;

public final class DrawableIds {
    public static final int navigationIcon = R.drawable.ic_back_arrow;
}
