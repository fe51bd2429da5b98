/*
 * Serializable record of one posted notification. It holds the notification's identity (package,
 * key, tag, group key and id), its post time, whether it can be cleared, and its title and content
 * as plain objects. Flags record whether the title and content are strings. Only the package has a
 * getter.
 */
package com.altetor.noticemanager;

import java.io.Serializable;

public class NotificationInfo implements Serializable {

    private String pkg;
    private String key;
    private String tag;
    private String groupKey;
    private int id;
    private long postTime;
    private boolean clearable;
    /**
     * Typed as `Object`. `titleIsString` records whether it holds a `String`, and serializing
     * succeeds only if the value itself is serializable.
     */
    private Object notificationTitle;
    private Object notificationContent;

    private boolean titleIsString;

    private boolean contentIsString;

    public NotificationInfo() {

    }

    public String getPkg() {
        return pkg;
    }

    /**
     * The `when` argument is stored as `postTime`.
     */
    public NotificationInfo(String pkg, String key, String tag, String groupKey, int id, long when, boolean clearable, Object notificationTitle, Object notificationContent, boolean titleIsString, boolean contentIsString) {
        this.pkg = pkg;
        this.key = key;
        this.tag = tag;
        this.groupKey = groupKey;
        this.id = id;
        this.postTime = when;
        this.clearable = clearable;
        this.notificationTitle = notificationTitle;
        this.notificationContent = notificationContent;
        this.titleIsString = titleIsString;
        this.contentIsString = contentIsString;
    }
}
