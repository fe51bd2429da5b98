/*
 * Holds the launcher mipmap id used for the notification's large and small icons.
 */
package com.altetor.screenshotapp;

public final class IconRes
{

	public static final int iconId = R.mipmap.is_launcher;

}
