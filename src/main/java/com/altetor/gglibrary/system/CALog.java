package com.altetor.gglibrary.system;

/**
 * Debug log under the name the screen-detection code uses; same as LogUtils.d.
 */
public class CALog {

    public static int d(String tag, String msg) {
        return LogUtils.d(tag, msg);
    }
}
