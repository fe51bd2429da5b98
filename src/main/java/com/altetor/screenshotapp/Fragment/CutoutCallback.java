/*
 * Receives the bitmap cropped to the overlay's selection after a box or free cut.
 */
package com.altetor.screenshotapp.Fragment;

import android.graphics.Bitmap;

public interface CutoutCallback
{
	void onBitmap(Bitmap bitmap);
}
