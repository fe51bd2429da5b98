/*
 * Collects the library's string resource ids. They cover the APK export dialog and its result
 * text, the image picker title, a fallback text, and the texts of the permission dialog.
 */
package com.altetor.gglibrary;

import com.altetor.xumijie.R;

/**
 * String resources of the library: prompts, dialog texts and fallbacks.
 */
public final class ResIds
{

	public static final int apk_exported_to = R.string.apk_exported_to;
	public static final int export_dialog_title = R.string.export_dialog_title;
	public static final int export_dialog_positive = R.string.export_dialog_positive;
	public static final int export_dialog_negative = R.string.export_dialog_negative;
	public static final int imagePickerTitle = R.string.imagePickerTitle;
	public static final int permissionDialogTitle = R.string.permissionDialogTitle;
	public static final int fallbackText = R.string.fallbackText;
	/**
	 * Each prompt asks for one permission or setting: reading logs, writing secure or system
	 * settings, overlay windows, auto start, the accessibility service or notification access.
	 */
	public static final int readLogsPrompt = R.string.readLogsPrompt;
	public static final int writeSecureSettingsPrompt = R.string.writeSecureSettingsPrompt;
	public static final int writeSettingsPrompt = R.string.writeSettingsPrompt;
	public static final int overlayWindowPrompt = R.string.overlayWindowPrompt;
	public static final int autoStartPrompt = R.string.autoStartPrompt;
	public static final int accessibilityServicePrompt = R.string.accessibilityServicePrompt;
	public static final int notificationManagerPrompt = R.string.notificationManagerPrompt;
	/**
	 * These are the two buttons of the permission dialog, one for details and one that leads to
	 * the settings.
	 */
	public static final int permissionDetailsButton = R.string.permissionDetailsButton;
	public static final int openSettingsButton = R.string.openSettingsButton;

}
