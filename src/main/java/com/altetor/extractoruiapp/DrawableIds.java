/*
 * Holds two drawable resource ids as fixed integer constants.
 */
package com.altetor.extractoruiapp;

public final class DrawableIds {
    public static final int drawableIconRes = 2131165295;
    public static final int drawableBackgroundRes = 2131165504;
}
