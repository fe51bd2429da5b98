package com.altetor.gglibrary;

import com.altetor.xumijie.R;

/**
 * AppCompat dialog theme for dialogs built from a context without one (WindowUtils).
 */
public final class DialogThemes
{

	public static final int dialogTheme = R.style.GglibDialogTheme;

}
