/*
 * Maps a button's fully qualified class name to a new button, to its shared instance or to a
 * drawable id, using chains of exact string comparisons. classNames and labelTexts are parallel
 * arrays: index i in one matches index i in the other, so they must change together. The lookup
 * methods also accept MainControlButton's name, which classNames does not list. A name that
 * matches no branch yields null or 0, and a null name throws NullPointerException from equals.
 */
package com.altetor.xumijie.view.contracts;

import android.content.Context;

import com.altetor.xumijie.R;

public class ButtonFactory {
    /**
     * Nine names in a fixed order; the position is what ties each entry to its label in
     * labelTexts.
     */
    public static final String[] classNames = {
        FloatButton.class.getName(),
        ClipboardButton.class.getName(),
        AccessibilityButton.class.getName(),
        NotificationButton.class.getName(),
        SettingButton.class.getName(),
        TranslatorButton.class.getName(),
        ScreenToolButton.class.getName(),
        ToolButton.class.getName(),
        ShortcutButton.class.getName()
    };
    /**
     * Display labels, one per entry of classNames at the same index.
     */
    public static final String[] labelTexts = {
        "提取器",
        "剪切板",
        "无障碍设置",
        "通知",
        "设置",
        "翻译器",
        "屏幕工具",
        "工具",
        "快捷方式"
    };
    /**
     * Builds a fresh, unattached button on every call, unlike getSingleton; an unknown name
     * returns null.
     */
    public static FloatItem create(Context context,String className){
        FloatItem floatItem = null;
        // The match is exact and case-sensitive against Class.getName(), so a simple name such as
        // "ClipboardButton" matches nothing.
        if (className.equals(AccessibilityButton.class.getName())) floatItem = new AccessibilityButton(context);
        else if (className.equals(ClipboardButton.class.getName())) floatItem = new ClipboardButton(context);
        else if (className.equals(FloatButton.class.getName())) floatItem = new FloatButton(context);
        else if (className.equals(MainControlButton.class.getName())) floatItem = new MainControlButton(context);
        else if (className.equals(NotificationButton.class.getName())) floatItem = new NotificationButton(context);
        else if (className.equals(SettingButton.class.getName())) floatItem = new SettingButton(context);
        else if (className.equals(TranslatorButton.class.getName())) floatItem = new TranslatorButton(context);
        else if (className.equals(ScreenToolButton.class.getName())) floatItem = new ScreenToolButton(context);
        else if (className.equals(ToolButton.class.getName())) floatItem = new ToolButton(context);
        else if (className.equals(ShortcutButton.class.getName())) floatItem = new ShortcutButton(context);
        return floatItem;
    }
    /**
     * Returns each class's cached instance, so the same name always gives back the same object;
     * MainControlButton is reached through its getInstance2 method.
     */
    public static FloatItem getSingleton(Context context,String className){
        FloatItem floatItem = null;
        if (className.equals(AccessibilityButton.class.getName())) floatItem = AccessibilityButton.getInstance(context);
        else if (className.equals(ClipboardButton.class.getName())) floatItem = ClipboardButton.getInstance(context);
        else if (className.equals(FloatButton.class.getName())) floatItem = FloatButton.getInstance(context);
        else if (className.equals(MainControlButton.class.getName())) floatItem = MainControlButton.getInstance2(context);
        else if (className.equals(NotificationButton.class.getName())) floatItem = NotificationButton.getInstance(context);
        else if (className.equals(SettingButton.class.getName())) floatItem = SettingButton.getInstance(context);
        else if (className.equals(TranslatorButton.class.getName())) floatItem = TranslatorButton.getInstance(context);
        else if (className.equals(ScreenToolButton.class.getName())) floatItem = ScreenToolButton.getInstance(context);
        else if (className.equals(ToolButton.class.getName())) floatItem = ToolButton.getInstance(context);
        else if (className.equals(ShortcutButton.class.getName())) floatItem = ShortcutButton.getInstance(context);
        return floatItem;
    }
    /**
     * Differs from getIconResource for only two names: FloatButton gets the magic-stick drawable
     * from the ic_mainpan set, and ToolButton gets the plain util-bag drawable instead of the
     * colour one.
     */
    public static int getAltIconResource(Context context,String className){
        int res = 0;
        if (className.equals(AccessibilityButton.class.getName())) res =R.drawable.ic_mainpan_accessibility;
        else if (className.equals(ClipboardButton.class.getName())) res = R.drawable.ic_mainpan_clipboard;
        else if (className.equals(FloatButton.class.getName())) res = R.drawable.ic_mainpan_magicstick;
        else if (className.equals(MainControlButton.class.getName())) res = R.drawable.ic_mainfloatbutton_hulu;
        else if (className.equals(NotificationButton.class.getName())) res = R.drawable.ic_mainpan_notification;
        else if (className.equals(SettingButton.class.getName())) res = R.drawable.ic_mainpan_setting;
        else if (className.equals(TranslatorButton.class.getName())) res = R.drawable.ic_mainpan_translation;
        else if (className.equals(ScreenToolButton.class.getName())) res = R.drawable.ic_mainpan_shotscreen;
        else if (className.equals(ToolButton.class.getName())) res = R.drawable.ic_mainpan_utilbag;
        else if (className.equals(ShortcutButton.class.getName())) res = R.drawable.ic_mainpan_quick;
        return res;
    }
    public static int getIconResource(Context context,String className){
        // res starts at 0, so 0 comes back when no branch matches.
        int res = 0;
        if (className.equals(AccessibilityButton.class.getName())) res =R.drawable.ic_mainpan_accessibility;
        else if (className.equals(ClipboardButton.class.getName())) res = R.drawable.ic_mainpan_clipboard;
        else if (className.equals(FloatButton.class.getName())) res = R.drawable.ic_floatbutton_magicstick;
        else if (className.equals(MainControlButton.class.getName())) res = R.drawable.ic_mainfloatbutton_hulu;
        else if (className.equals(NotificationButton.class.getName())) res = R.drawable.ic_mainpan_notification;
        else if (className.equals(SettingButton.class.getName())) res = R.drawable.ic_mainpan_setting;
        else if (className.equals(TranslatorButton.class.getName())) res = R.drawable.ic_mainpan_translation;
        else if (className.equals(ScreenToolButton.class.getName())) res = R.drawable.ic_mainpan_shotscreen;
        else if (className.equals(ToolButton.class.getName())) res = R.drawable.ic_mainpan_utilbag_color;
        else if (className.equals(ShortcutButton.class.getName())) res = R.drawable.ic_mainpan_quick;
        return res;
    }
}
