/*
 * Shared constant holding the resource id of the notice manager preferences XML.
 */
package app.common;

import com.altetor.xumijie.R;

public final class ThemeIds {
    public static final int noticePreferences = R.xml.notice_manager_preferences;
}
