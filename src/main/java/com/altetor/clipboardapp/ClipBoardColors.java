package com.altetor.clipboardapp;

/**
 * Hard-coded color ids; they must equal the generated resource ids.
 */
public final class ClipBoardColors {
  public static final int backgroundColor;

  public static final int secondaryColor;

  static {
    backgroundColor = 2131099718;
    secondaryColor = 2131099719;
  }
}
