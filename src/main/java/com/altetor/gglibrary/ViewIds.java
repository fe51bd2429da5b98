package com.altetor.gglibrary;

import com.altetor.xumijie.R;

/**
 * View ids of the app picker's dialog and list rows.
 */
public final class ViewIds
{

	public static final int btn_user_apps = R.id.btn_user_apps;
	public static final int btn_system_apps = R.id.btn_system_apps;
	public static final int card_view = R.id.card_view;
	public static final int recycler_view = R.id.recycler_view;
	public static final int btn_cancel = R.id.btn_cancel;
	public static final int btn_confirm = R.id.btn_confirm;
	public static final int item_icon = R.id.item_icon;
	public static final int item_label = R.id.item_label;
	public static final int item_package_name = R.id.item_package_name;
	public static final int item_check_box = R.id.item_check_box;
	public static final int item_container = R.id.item_container;

}
