/*
 * Maps each permission name that PermissionAspect can prompt for to two string resources: the
 * prompt text and the button label. Some names are Android manifest permissions. Others are custom
 * strings this library uses for states such as an enabled accessibility service or auto start, and
 * PermissionAspect checks those two separately before prompting.
 */
package com.altetor.gglibrary.permission;

import android.Manifest;

import com.altetor.gglibrary.ResIds;

import java.util.HashMap;

public class PermissionPrompt {
    public static final String ACCESSIBILITY_SERVICE_ENABLE = "android.permission.ACCESSIBILITY_SERVICE_ENABLE";
    public static final String NOTIFICATION_MANAGER_ENABLE = "android.permission.NOTIFICATION_MANAGER_ENABLE";
    public static final String SYSTEM_ALERT_WINDOW = Manifest.permission.SYSTEM_ALERT_WINDOW;
    public static final String SYSTEM_OVERLAY_WINDOW = "android.permission.SYSTEM_OVERLAY_WINDOW";
    public static final String AUTO_START_BOOT = "android.permission.AUTO_START_BOOT";
    public static final String RECEIVE_BOOT_COMPLETED = Manifest.permission.RECEIVE_BOOT_COMPLETED;
    public static final String WRITE_SECURE_SETTINGS = Manifest.permission.WRITE_SECURE_SETTINGS;
    public static final String WRITE_SETTINGS = Manifest.permission.WRITE_SETTINGS;
    public static final String READ_LOGS = Manifest.permission.READ_LOGS;

    /**
     * Both maps are filled once, in the static block, and share the same nine keys; any name
     * passed to PermissionAspect.setPromptDialog must be among them.
     */
    private static HashMap<String, Integer> promptHashMap = new HashMap<>();
    private static HashMap<String, Integer> buttonHashMap = new HashMap<>();

    static {
        // The overlay names share one prompt text, as do the auto start names, pairing each
        // manifest permission with its custom name.
        promptHashMap.put(READ_LOGS, ResIds.readLogsPrompt);
        promptHashMap.put(WRITE_SECURE_SETTINGS, ResIds.writeSecureSettingsPrompt);
        promptHashMap.put(WRITE_SETTINGS, ResIds.writeSettingsPrompt);
        promptHashMap.put(SYSTEM_OVERLAY_WINDOW, ResIds.overlayWindowPrompt);
        promptHashMap.put(SYSTEM_ALERT_WINDOW, ResIds.overlayWindowPrompt);
        promptHashMap.put(RECEIVE_BOOT_COMPLETED, ResIds.autoStartPrompt);
        promptHashMap.put(AUTO_START_BOOT, ResIds.autoStartPrompt);
        promptHashMap.put(ACCESSIBILITY_SERVICE_ENABLE, ResIds.accessibilityServicePrompt);
        promptHashMap.put(NOTIFICATION_MANAGER_ENABLE, ResIds.notificationManagerPrompt);

        // READ_LOGS and WRITE_SECURE_SETTINGS get the details button; the other seven get the open
        // settings button.
        buttonHashMap.put(READ_LOGS, ResIds.permissionDetailsButton);
        buttonHashMap.put(WRITE_SECURE_SETTINGS, ResIds.permissionDetailsButton);
        buttonHashMap.put(WRITE_SETTINGS, ResIds.openSettingsButton);
        buttonHashMap.put(SYSTEM_OVERLAY_WINDOW, ResIds.openSettingsButton);
        buttonHashMap.put(SYSTEM_ALERT_WINDOW, ResIds.openSettingsButton);
        buttonHashMap.put(RECEIVE_BOOT_COMPLETED, ResIds.openSettingsButton);
        buttonHashMap.put(AUTO_START_BOOT, ResIds.openSettingsButton);
        buttonHashMap.put(ACCESSIBILITY_SERVICE_ENABLE, ResIds.openSettingsButton);
        buttonHashMap.put(NOTIFICATION_MANAGER_ENABLE, ResIds.openSettingsButton);
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes is seen by every later
     * prompt.
     */
    public static HashMap<String, Integer> getPromptHashMap() {
        return promptHashMap;
    }

    public static HashMap<String, Integer> getButtonHashMap() {
        return buttonHashMap;
    }
}
