package com.altetor.extractoruiapp;

import com.altetor.xumijie.R;

public final class ColorIds {
    /**
     * Colour resource id of the sheet's background.
     */
    public static final int sheetBackground = R.color.sheet_background;
}
