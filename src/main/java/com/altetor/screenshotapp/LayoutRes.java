/*
 * Holds the layout resource id that the startup activity sets as its content.
 */
package com.altetor.screenshotapp;

public final class LayoutRes
{

	public static final int layoutId = R.layout.shotstartup_activity;

}
