/*
 * Maps the fully qualified class name of a floating button contract to the toolbar factory whose
 * items that button's sub-bar shows. The factory is the object returned by that class's
 * getInstance. It returns null when the button has no toolbar, as for MainControlButton, or when
 * the name matches no contract.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar;

import android.content.Context;

import com.altetor.xumijie.view.contracts.AccessibilityButton;
import com.altetor.xumijie.view.contracts.ClipboardButton;
import com.altetor.xumijie.view.contracts.FloatButton;
import com.altetor.xumijie.view.contracts.NotificationButton;
import com.altetor.xumijie.view.contracts.ShortcutButton;
import com.altetor.xumijie.view.contracts.ScreenToolButton;
import com.altetor.xumijie.view.contracts.SettingButton;
import com.altetor.xumijie.view.contracts.TranslatorButton;
import com.altetor.xumijie.view.contracts.ToolButton;
import com.altetor.xumijie.view.contracts.MainControlButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.AccessibilityToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ClipboardToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ExtractorToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.TranslatorToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ToolToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.GlobalActionToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.NoticeToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ScreenshotToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.SystemSettingsToolbarItems;

public class FloatBarFactoryLookup {
    public static FloatBarFactory create(Context context, String name) {

        // name is dereferenced directly, so a null name throws NullPointerException. Matching is
        // exact equality with Class.getName(), so a simple name such as "ClipboardButton" matches
        // nothing.
        if (name.equals(AccessibilityButton.class.getName())) {
            return AccessibilityToolbarItems.getInstance();
        } else if (name.equals(ClipboardButton.class.getName())) {
            return ClipboardToolbarItems.getInstance();
        } else if (name.equals(FloatButton.class.getName())) {
            return ExtractorToolbarItems.getInstance();
        } else if (name.equals(MainControlButton.class.getName())) {
            // No toolbar for the main control button
        } else if (name.equals(NotificationButton.class.getName())) {
            return NoticeToolbarItems.getInstance();
        } else if (name.equals(SettingButton.class.getName())) {
            return SystemSettingsToolbarItems.getInstance();
        } else if (name.equals(TranslatorButton.class.getName())) {
            return TranslatorToolbarItems.getInstance();
        } else if (name.equals(ScreenToolButton.class.getName())) {
            return ScreenshotToolbarItems.getInstance();
        } else if (name.equals(ToolButton.class.getName())) {
            return ToolToolbarItems.getInstance();
        } else if (name.equals(ShortcutButton.class.getName())) {
            return GlobalActionToolbarItems.getInstance();
        }
        // Reached from the MainControlButton branch, which returns nothing, and for any unmatched
        // name. Callers must handle a null factory.
        return null;
    }
}
