package app.common;

import com.altetor.xumijie.R;

/**
 * String resources used as texts, labels and preference keys.
 */
public final class PrefKeys
{

	public static final int textSplashOn = R.string.splash_status_on;
	public static final int textSplashOff = R.string.splash_status_off;
	/**
	 * Name of the private preferences file of the eye protector.
	 */
	public static final int prefsName = R.string.eyes_protector_prefs_name;
	public static final int keyDarkEnabled = R.string.eyes_protector_dark_enabled_key;
	public static final int keyYellowEnabled = R.string.eyes_protector_yellow_enabled_key;
	public static final int keyDarkValue = R.string.eyes_protector_dark_value_key;
	public static final int keyYellowValue = R.string.eyes_protector_yellow_value_key;
	/**
	 * Default-preferences key of the "layers on top" setting, the same key the settings switch writes.
	 */
	public static final int keyLayersEnabled = R.string.eyesProtectorToTopKey;
	public static final int labelDark = R.string.eyes_protector_dark_label;
	public static final int labelYellow = R.string.eyes_protector_yellow_label;
	/**
	 * Notice manager: preference keys (their values also name the time-list files) and labels.
	 */
	public static final int toolbarTitle = R.string.notice_toolbar_title;
	public static final int serviceKey = R.string.notice_service_key;
	public static final int globalKey = R.string.notice_global_key;
	public static final int customKey = R.string.notice_custom_key;
	public static final int appsKey = R.string.notice_apps_key;
	public static final int switchFragmentKey = R.string.notice_switch_fragment_key;
	public static final int globalDelayKey = R.string.notice_global_delay_key;
	public static final int globalScheduledKey = R.string.notice_global_scheduled_key;
	public static final int globalCategoryKey = R.string.notice_global_category_key;
	public static final int secondCategoryKey = R.string.notice_second_category_key;
	public static final int thirdCategoryKey = R.string.notice_third_category_key;
	public static final int globalTitleKey = R.string.notice_global_title;
	public static final int secondTitleKey = R.string.notice_second_title;
	public static final int thirdTitleKey = R.string.notice_third_title;
	public static final int delayTimeKey = R.string.notice_delay_time_key;
	public static final int timeLabel = R.string.notice_time_label;
	public static final int hourLabel = R.string.notice_hour_label;
	public static final int minuteLabel = R.string.notice_minute_label;
	public static final int secondLabel = R.string.notice_second_label;

}
