package com.altetor.clipboardapp;

import com.altetor.xumijie.R;

/**
 * String resources of the clipboard panel. toggleKey is the key the accessibility service reads.
 */
public final class ClipStrings {
    public static final int appName = R.string.clipboard_title;
    public static final int selectionTitle = R.string.clipboard_selection_title;
    public static final int deleteSuccess = R.string.clipboard_delete_success;
    public static final int toggleOn = R.string.clipboard_toggle_on;
    public static final int toggleOff = R.string.clipboard_toggle_off;
    public static final int toggleKey = R.string.clipboard_background_state_boolean_key;
    public static final int menuSelectionKey = R.string.clipboard_menu_selection_key;
}
