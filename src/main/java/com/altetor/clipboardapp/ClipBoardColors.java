package com.altetor.clipboardapp;

import com.altetor.xumijie.R;

/**
 * Color ids of the clipboard list: its background and a selected row's.
 */
public final class ClipBoardColors {
  public static final int backgroundColor;

  public static final int selectedColor;

  static {
    backgroundColor = R.color.clipboard_background;
    selectedColor = R.color.clipboard_selected_background;
  }
}
