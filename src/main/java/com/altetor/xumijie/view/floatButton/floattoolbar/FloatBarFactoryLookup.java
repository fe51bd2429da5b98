package com.altetor.xumijie.view.floatButton.floattoolbar;

import android.content.Context;

import com.altetor.xumijie.view.contracts.AccessibilityButton;
import com.altetor.xumijie.view.contracts.ClipboardButton;
import com.altetor.xumijie.view.contracts.FloatButton;
import com.altetor.xumijie.view.contracts.FloatIconButtonA;
import com.altetor.xumijie.view.contracts.FloatIconButtonB;
import com.altetor.xumijie.view.contracts.FloatIconButtonC;
import com.altetor.xumijie.view.contracts.FloatIconButtonD;
import com.altetor.xumijie.view.contracts.FloatIconButtonE;
import com.altetor.xumijie.view.contracts.FloatIconButtonF;
import com.altetor.xumijie.view.contracts.MainControlButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.AccessibilityToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ClipboardToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ExtractorToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.FloatIconEToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.FloatIconFToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.GlobalActionToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.NoticeToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ScreenshotToolbarItems;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.SystemSettingsToolbarItems;

public class FloatBarFactoryLookup {
    /**
     * Names are matched against fully qualified class names from getName(), so moving or renaming
     * a button class breaks its match. name must not be null, because equals is called on it.
     * context is not used here. Each match returns a shared getInstance() factory.
     */
    public static FloatBarFactory create(Context context, String name) {

        if (name.equals(AccessibilityButton.class.getName())) {
            return AccessibilityToolbarItems.getInstance();
        } else if (name.equals(ClipboardButton.class.getName())) {
            return ClipboardToolbarItems.getInstance();
        } else if (name.equals(FloatButton.class.getName())) {
            return ExtractorToolbarItems.getInstance();
        } else if (name.equals(MainControlButton.class.getName())) {
            // No toolbar for the main control button
        } else if (name.equals(FloatIconButtonA.class.getName())) {
            return NoticeToolbarItems.getInstance();
        } else if (name.equals(FloatIconButtonD.class.getName())) {
            return SystemSettingsToolbarItems.getInstance();
        } else if (name.equals(FloatIconButtonE.class.getName())) {
            return FloatIconEToolbarItems.getInstance();
        } else if (name.equals(FloatIconButtonC.class.getName())) {
            return ScreenshotToolbarItems.getInstance();
        } else if (name.equals(FloatIconButtonF.class.getName())) {
            return FloatIconFToolbarItems.getInstance();
        } else if (name.equals(FloatIconButtonB.class.getName())) {
            return GlobalActionToolbarItems.getInstance();
        }
        // The main control button and any unknown name reach this line, so callers must handle a
        // null factory.
        return null;
    }
}
