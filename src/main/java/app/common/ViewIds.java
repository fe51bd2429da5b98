/*
 * Holds the view ids looked up with findViewById, each copied from its R.id value. The
 * eye-protector dialog's ids come first, then the notice manager's.
 */
package app.common;

import com.altetor.xumijie.R;

/**
 * View ids looked up with findViewById.
 */
public final class ViewIds
{

	/**
	 * The dark and yellow modes each have a switch, a seek bar, a label and a value view. Their
	 * ids form parallel pairs, so code written for one mode can be repeated for the other.
	 */
	public static final int darkModeSwitch = R.id.protector_dark_switch;
	public static final int yellowModeSwitch = R.id.protector_yellow_switch;
	public static final int darkSeekBar = R.id.protector_dark_seek_bar;
	public static final int yellowSeekBar = R.id.protector_yellow_seek_bar;
	public static final int darkLabel = R.id.protector_dark_label;
	public static final int darkValue = R.id.protector_dark_value;
	public static final int yellowLabel = R.id.protector_yellow_label;
	public static final int yellowValue = R.id.protector_yellow_value;
	/**
	 * From here on the ids are the notice manager's: the activity's container and toolbar, then
	 * the icon, title and package name of one row.
	 */
	public static final int container = R.id.notice_container;
	public static final int toolbar = R.id.notice_toolbar;
	public static final int itemIcon = R.id.notice_item_icon;
	public static final int itemTitle = R.id.notice_item_title;
	public static final int itemPackageName = R.id.notice_item_package_name;
	/**
	 * These name the notice list view, the app name and package name texts, and two
	 * text-and-button pairs, one for the scheduled clear and one for the delayed clear.
	 */
	public static final int noticeListView = R.id.notice_list_view;
	public static final int appNameText = R.id.notice_app_name_text;
	public static final int packageNameText = R.id.notice_package_name_text;
	public static final int scheduledClearText = R.id.notice_scheduled_clear_text;
	public static final int scheduledClearButton = R.id.notice_scheduled_clear_button;
	public static final int delayClearText = R.id.notice_delay_clear_text;
	public static final int delayClearButton = R.id.notice_delay_clear_button;

}
