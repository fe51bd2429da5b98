/*
 * Holds two style resource ids as fixed integer constants.
 */
package com.altetor.extractoruiapp;

public final class StyleIds {

    public static final int themeStyle = 2131821009;
    public static final int dialogStyle = 2131821190;
}
