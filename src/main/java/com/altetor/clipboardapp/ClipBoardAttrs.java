package com.altetor.clipboardapp;

/**
 * Hard-coded attribute ids; they must equal the generated resource ids.
 */
public final class ClipBoardAttrs {
  public static final int primaryAttr;

  public static final int secondaryAttr;

  static {
    primaryAttr = 2130968816;
    secondaryAttr = 2130968817;
  }
}
