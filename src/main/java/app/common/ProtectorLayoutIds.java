/*
 * Gives the layout resource ids set as content views their own constants. Each field is a copy of
 * its R.layout value, with the eye-protector dialog first and the notice manager's layouts after
 * it.
 */
package app.common;

import com.altetor.xumijie.R;

/**
 * Layouts set as content views.
 */
public final class ProtectorLayoutIds
{

	public static final int layoutProtector = R.layout.protector_dialog;
	/**
	 * The four layouts from here on belong to the notice manager: its activity, one flag row, the
	 * list fragment and the clear-time dialog.
	 */
	public static final int activityLayout = R.layout.notice_manager_activity;
	public static final int notificationFlagItem = R.layout.notice_flag_item;
	public static final int fragmentNoticeList = R.layout.notice_list_fragment;
	public static final int dialogClearTime = R.layout.notice_clear_time_dialog;

}
