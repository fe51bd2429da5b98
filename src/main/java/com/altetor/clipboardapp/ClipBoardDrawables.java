package com.altetor.clipboardapp;

import com.altetor.xumijie.R;

/**
 * Drawable ids of the clipboard panel's toolbars.
 */
public final class ClipBoardDrawables {
  public static final int bottomBarBackground;

  public static final int navigationIcon;

  public static final int selectionCloseIcon;

  public static final int topBarBackground;

  static {
    bottomBarBackground = R.drawable.clipboard_bottom_bar_background;
    navigationIcon = R.drawable.ic_back_arrow;
    selectionCloseIcon = R.drawable.ic_selection_close;
    topBarBackground = R.drawable.clipboard_top_bar_background;
  }
}
