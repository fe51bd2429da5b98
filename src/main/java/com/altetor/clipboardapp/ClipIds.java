/*
 * Maps the clipboard panel's view ids and menu item ids to constants. The panel's own views come
 * first, then the views inside one clip row, then the menu actions.
 */
package com.altetor.clipboardapp;

import com.altetor.xumijie.R;

/**
 * View and menu item ids of the clipboard panel.
 */
public final class ClipIds {
    public static final int recyclerView = R.id.clip_recycler_view;
    public static final int topToolbar = R.id.clip_top_toolbar;
    public static final int bottomToolbar = R.id.clip_bottom_toolbar;
    public static final int contentLayout = R.id.clip_content_layout;
    public static final int outsideArea = R.id.clip_outside_area;
    /**
     * These are the views of one clip row: its root, content and time texts, the copy, delete and
     * write buttons, and the button bar.
     */
    public static final int itemRoot = R.id.clip_item_root;
    public static final int contentText = R.id.clip_content_text;
    public static final int timeText = R.id.clip_time_text;
    public static final int copyButton = R.id.clip_copy_button;
    public static final int deleteButton = R.id.clip_delete_button;
    public static final int writeButton = R.id.clip_write_button;
    public static final int buttonBar = R.id.clip_button_bar;

    /**
     * Menu item ids follow: search, delete, cancel, select all, invert selection, the clipboard
     * toggle, and four sort orders. The sort orders cover content and time, each plain and
     * descending.
     */
    public static final int search = R.id.clip_menu_search;
    public static final int delete = R.id.clip_menu_delete;
    public static final int cancel = R.id.clip_menu_cancel;
    public static final int selectAll = R.id.clip_menu_select_all;
    public static final int invertSelection = R.id.clip_menu_invert;
    public static final int clipboardToggle = R.id.clip_menu_toggle;
    public static final int sortByContent = R.id.clip_menu_sort_content;
    public static final int sortByContentDescending = R.id.clip_menu_sort_content_desc;
    public static final int sortByTime = R.id.clip_menu_sort_time;
    public static final int sortByTimeDescending = R.id.clip_menu_sort_time_desc;
}
