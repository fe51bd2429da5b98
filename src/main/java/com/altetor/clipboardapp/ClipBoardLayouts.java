package com.altetor.clipboardapp;

import com.altetor.xumijie.R;

/**
 * Layout ids of the clipboard panel and of one list row.
 */
public final class ClipBoardLayouts {
  public static final int dialogLayout;

  public static final int itemLayout;

  static {
    dialogLayout = R.layout.clipboard_dialog;
    itemLayout = R.layout.clipboard_item;
  }
}
