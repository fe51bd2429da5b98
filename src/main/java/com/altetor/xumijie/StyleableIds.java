package com.altetor.xumijie;

/**
 * Attribute sets read with obtainStyledAttributes. The order of each array gives the index the
 * reader uses, and it must also be ascending by id (res/values/ui.xml declares them in this order).
 */
public final class StyleableIds {
    /** TrapezoidLayout: corners, per-corner radii (floats, view pixels) and the fill colour (index 6). */
    public static final int[] attrIdsLon2 = {
            R.attr.bottomLeftRadius, R.attr.bottomLeftX, R.attr.bottomLeftY,
            R.attr.bottomRightRadius, R.attr.bottomRightX, R.attr.bottomRightY,
            R.attr.fillColor,
            R.attr.topLeftRadius, R.attr.topLeftX, R.attr.topLeftY,
            R.attr.topRightRadius, R.attr.topRightX, R.attr.topRightY};
}
