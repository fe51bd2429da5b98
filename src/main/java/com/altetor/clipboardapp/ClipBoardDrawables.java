package com.altetor.clipboardapp;

/**
 * Hard-coded drawable ids; they must stay equal to the generated resource ids.
 */
public final class ClipBoardDrawables {
  public static final int bottomBarBackground;

  public static final int navigationIcon;

  public static final int secondaryIcon;

  public static final int topBarBackground;

  static {
    bottomBarBackground = 2131230807;
    navigationIcon = 2131230835;
    secondaryIcon = 2131230836;
    topBarBackground = 2131231000;
  }
}
