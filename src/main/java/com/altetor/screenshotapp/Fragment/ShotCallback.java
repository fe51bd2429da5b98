/*
 * Receives the whole, uncropped screen bitmap captured in mode 10.
 */
package com.altetor.screenshotapp.Fragment;

import android.graphics.Bitmap;

public interface ShotCallback
{
	void onBitmap(Bitmap bitmap);
}
