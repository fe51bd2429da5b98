package com.altetor.xumijie.view.contracts;

import android.content.Context;

import com.altetor.xumijie.R;

public class ButtonFactory {
    /**
     * Must stay index-aligned with labelTexts. MainControlButton is not listed here, though the
     * lookups below accept it.
     */
    public static final String[] classNames = {
        FloatButton.class.getName(),
        ClipboardButton.class.getName(),
        AccessibilityButton.class.getName(),
        FloatIconButtonA.class.getName(),
        FloatIconButtonD.class.getName(),
        FloatIconButtonE.class.getName(),
        FloatIconButtonC.class.getName(),
        FloatIconButtonF.class.getName(),
        FloatIconButtonB.class.getName()
    };
    /**
     * Label at index i belongs to classNames[i]. Reordering one array without the other mislabels
     * buttons.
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
     * Builds a fresh view on every call. An unknown name returns null, and a null className throws
     * NullPointerException.
     */
    public static FloatItem create(Context context,String className){
        FloatItem floatItem = null;
        if (className.equals(AccessibilityButton.class.getName())) floatItem = new AccessibilityButton(context);
        else if (className.equals(ClipboardButton.class.getName())) floatItem = new ClipboardButton(context);
        else if (className.equals(FloatButton.class.getName())) floatItem = new FloatButton(context);
        else if (className.equals(MainControlButton.class.getName())) floatItem = new MainControlButton(context);
        else if (className.equals(FloatIconButtonA.class.getName())) floatItem = new FloatIconButtonA(context);
        else if (className.equals(FloatIconButtonD.class.getName())) floatItem = new FloatIconButtonD(context);
        else if (className.equals(FloatIconButtonE.class.getName())) floatItem = new FloatIconButtonE(context);
        else if (className.equals(FloatIconButtonC.class.getName())) floatItem = new FloatIconButtonC(context);
        else if (className.equals(FloatIconButtonF.class.getName())) floatItem = new FloatIconButtonF(context);
        else if (className.equals(FloatIconButtonB.class.getName())) floatItem = new FloatIconButtonB(context);
        return floatItem;
    }
    /**
     * Same dispatch as create, but returns each class's shared instance. MainControlButton uses
     * getInstance2 instead of getInstance.
     */
    public static FloatItem getSingleton(Context context,String className){
        FloatItem floatItem = null;
        if (className.equals(AccessibilityButton.class.getName())) floatItem = AccessibilityButton.getInstance(context);
        else if (className.equals(ClipboardButton.class.getName())) floatItem = ClipboardButton.getInstance(context);
        else if (className.equals(FloatButton.class.getName())) floatItem = FloatButton.getInstance(context);
        else if (className.equals(MainControlButton.class.getName())) floatItem = MainControlButton.getInstance2(context);
        else if (className.equals(FloatIconButtonA.class.getName())) floatItem = FloatIconButtonA.getInstance(context);
        else if (className.equals(FloatIconButtonD.class.getName())) floatItem = FloatIconButtonD.getInstance(context);
        else if (className.equals(FloatIconButtonE.class.getName())) floatItem = FloatIconButtonE.getInstance(context);
        else if (className.equals(FloatIconButtonC.class.getName())) floatItem = FloatIconButtonC.getInstance(context);
        else if (className.equals(FloatIconButtonF.class.getName())) floatItem = FloatIconButtonF.getInstance(context);
        else if (className.equals(FloatIconButtonB.class.getName())) floatItem = FloatIconButtonB.getInstance(context);
        return floatItem;
    }
    /**
     * Returns 0 for unknown names. It differs from getIconResource only for FloatButton and the
     * tool button, FloatIconButtonF.
     */
    public static int getAltIconResource(Context context,String className){
        int res = 0;
        if (className.equals(AccessibilityButton.class.getName())) res =R.drawable.ic_mainpan_accessibility;
        else if (className.equals(ClipboardButton.class.getName())) res = R.drawable.ic_mainpan_clipboard;
        else if (className.equals(FloatButton.class.getName())) res = R.drawable.ic_mainpan_magicstick;
        else if (className.equals(MainControlButton.class.getName())) res = R.drawable.ic_mainfloatbutton_hulu;
        else if (className.equals(FloatIconButtonA.class.getName())) res = R.drawable.ic_mainpan_notification;
        else if (className.equals(FloatIconButtonD.class.getName())) res = R.drawable.ic_mainpan_setting;
        else if (className.equals(FloatIconButtonE.class.getName())) res = R.drawable.ic_mainpan_translation;
        else if (className.equals(FloatIconButtonC.class.getName())) res = R.drawable.ic_mainpan_shotscreen;
        else if (className.equals(FloatIconButtonF.class.getName())) res = R.drawable.ic_mainpan_utilbag;
        else if (className.equals(FloatIconButtonB.class.getName())) res = R.drawable.ic_mainpan_quick;
        return res;
    }
    /**
     * Icon for the button itself. It returns 0 when the name matches no entry.
     */
    public static int getIconResource(Context context,String className){
        int res = 0;
        if (className.equals(AccessibilityButton.class.getName())) res =R.drawable.ic_mainpan_accessibility;
        else if (className.equals(ClipboardButton.class.getName())) res = R.drawable.ic_mainpan_clipboard;
        else if (className.equals(FloatButton.class.getName())) res = R.drawable.ic_floatbutton_magicstick;
        else if (className.equals(MainControlButton.class.getName())) res = R.drawable.ic_mainfloatbutton_hulu;
        else if (className.equals(FloatIconButtonA.class.getName())) res = R.drawable.ic_mainpan_notification;
        else if (className.equals(FloatIconButtonD.class.getName())) res = R.drawable.ic_mainpan_setting;
        else if (className.equals(FloatIconButtonE.class.getName())) res = R.drawable.ic_mainpan_translation;
        else if (className.equals(FloatIconButtonC.class.getName())) res = R.drawable.ic_mainpan_shotscreen;
        else if (className.equals(FloatIconButtonF.class.getName())) res = R.drawable.ic_mainpan_utilbag_color;
        else if (className.equals(FloatIconButtonB.class.getName())) res = R.drawable.ic_mainpan_quick;
        return res;
    }
}
