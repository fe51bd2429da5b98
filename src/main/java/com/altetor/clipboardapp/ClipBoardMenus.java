package com.altetor.clipboardapp;

import com.altetor.xumijie.R;

/**
 * Menu ids of the clipboard panel's toolbars.
 */
public final class ClipBoardMenus {
  public static final int bottomToolbarMenu;

  public static final int topToolbarMenu;

  static {
    bottomToolbarMenu = R.menu.clipboard_bottom_menu;
    topToolbarMenu = R.menu.clipboard_top_menu;
  }
}
