package com.altetor.extractoruiapp;

public final class ColorIds {
    /**
     * Raw color resource id; keep it in step with the app's resources.
     */
    public static final int sheetBackground = 2131100076;
}
