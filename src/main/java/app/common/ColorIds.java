/*
 * Constants naming the three notice category color resources, so callers refer to them through one
 * class.
 */
package app.common;

import com.altetor.xumijie.R;

public final class ColorIds {
    public static final int firstCategory = R.color.notice_category_first;
    public static final int secondCategory = R.color.notice_category_second;
    public static final int thirdCategory = R.color.notice_category_third;
}
