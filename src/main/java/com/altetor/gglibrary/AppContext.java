package com.altetor.gglibrary;

import com.altetor.xumijie.R;

/**
 * Layouts of the app picker: the dialog and one list row.
 */
public final class AppContext
{

	public static final int layout_app_manager_dialog = R.layout.app_manager_dialog;
	public static final int layout_app_manager_item = R.layout.app_manager_item;

}
