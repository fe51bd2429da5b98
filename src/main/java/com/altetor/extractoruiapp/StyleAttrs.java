/*
 * Holds two theme attribute ids as fixed integer constants.
 */
package com.altetor.extractoruiapp;

public final class StyleAttrs {

    public static final int themeColorAttr = 2130968695;
    public static final int statusColorAttr = 2130968696;
}
