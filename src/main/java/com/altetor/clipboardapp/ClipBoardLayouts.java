package com.altetor.clipboardapp;

/**
 * Hard-coded layout ids; they must equal the generated resource ids.
 */
public final class ClipBoardLayouts {
  public static final int dialogLayout;

  public static final int secondaryLayout;

  static {
    dialogLayout = 2131492899;
    secondaryLayout = 2131492900;
  }
}
