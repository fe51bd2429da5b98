/*
 * Keeps the view ids of three extractor layouts as constants, grouped by layout as the line
 * comments mark: the app page, the tabbed sheet dialog and the image card.
 */
package com.altetor.extractoruiapp;

import com.altetor.xumijie.R;

/**
 * View ids of the extractor's layouts.
 */
public final class ViewIds {
    // extractor_sheet_layout (AppCard)
    public static final int firstChip = R.id.extractor_app_export_chip;
    /**
     * By their R names, secondChip is the details chip and thirdChip the uninstall chip, matching
     * the order of the action texts in StringIds.
     */
    public static final int secondChip = R.id.extractor_app_details_chip;
    public static final int thirdChip = R.id.extractor_app_uninstall_chip;
    public static final int imageView = R.id.extractor_app_icon;
    public static final int titleView = R.id.extractor_app_label;
    public static final int messageView = R.id.extractor_app_package;
    /**
     * By their R names, containerLayout is the chip holder, scrollView the page's scroll view and
     * listView the details list.
     */
    public static final int containerLayout = R.id.extractor_app_chips;
    public static final int scrollView = R.id.extractor_app_scroll;
    public static final int listView = R.id.extractor_app_details;
    // extractor_tabbed_sheet_dialog
    public static final int bottomSheet = R.id.extractor_bottom_sheet;
    /**
     * These are the tab strip, the view pager that the tabs drive, and the close button of the
     * sheet dialog.
     */
    public static final int tabs = R.id.extractor_tabs;
    public static final int viewPager = R.id.extractor_view_pager;
    public static final int closeButton = R.id.extractor_close_button;
    // extractor_image_card (ImageCard)
    public static final int copy_button = R.id.extractor_image_copy;
    /**
     * The image card has four action buttons (copy, save, share, search), plus the image view and
     * its scroll view.
     */
    public static final int save_button = R.id.extractor_image_save;
    public static final int share_button = R.id.extractor_image_share;
    public static final int search_button = R.id.extractor_image_search;
    public static final int image_view = R.id.extractor_image;
    public static final int scroll_view = R.id.extractor_image_scroll;
}
