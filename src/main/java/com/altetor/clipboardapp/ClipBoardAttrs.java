package com.altetor.clipboardapp;

import com.altetor.xumijie.R;

/**
 * Theme attribute ids of the clipboard panel's toolbar colors.
 */
public final class ClipBoardAttrs {
  public static final int primaryAttr;

  public static final int secondaryAttr;

  static {
    primaryAttr = R.fixedattr.clipboardToolbarColor;
    secondaryAttr = R.fixedattr.clipboardStatusBarColor;
  }
}
