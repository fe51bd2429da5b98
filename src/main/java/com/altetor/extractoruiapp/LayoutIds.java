package com.altetor.extractoruiapp;

import com.altetor.xumijie.R;

/**
 * Layout resources of the extractor.
 */
public final class LayoutIds {
    public static final int flashLayout = R.layout.extractor_flash;
    public static final int activity_main = R.layout.extractor_activity_main;
    /** The app page (AppCard); its root is a RelativeLayout. */
    public static final int sheetLayout = R.layout.extractor_sheet_layout;
    public static final int tabbedSheetDialog = R.layout.extractor_tabbed_sheet_dialog;
    public static final int image_card = R.layout.extractor_image_card;
}
