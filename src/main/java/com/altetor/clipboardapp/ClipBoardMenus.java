package com.altetor.clipboardapp;

/**
 * Hard-coded menu ids; they must equal the generated resource ids.
 */
public final class ClipBoardMenus {
  public static final int bottomToolbarMenu;

  public static final int topToolbarMenu;

  static {
    bottomToolbarMenu = 2131558400;
    topToolbarMenu = 2131558404;
  }
}
