/*
 * Holds string ids for the capture-mode argument key and the hint shown on refusal.
 */
package com.altetor.screenshotapp;

public final class StringRes
{

	public static final int bitmapDealKeyId = R.string.key_extra_bitmap_way;
	public static final int hintTextId = R.string.mediaprohetion_cancel;

}
