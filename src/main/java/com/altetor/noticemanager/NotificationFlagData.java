/*
 * LitePal model with one row per package, holding that app's notification-clearing options.
 * Through the column annotations, LitePal maps the private fields to table columns with the given
 * defaults, uniqueness and non-null rules. The getters and setters are plain field access.
 */
package com.altetor.noticemanager;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

//继承LitePalSupport类
public class NotificationFlagData extends LitePalSupport {
    /**
     * Unique, so each package has at most one row.
     */
    @Column(unique = true, defaultValue = "null", nullable = false)
    private String packageName;

    /**
     * The column default is true, but a newly constructed Java object still starts with `false`
     * until set.
     */
    @Column(unique = false, defaultValue = "true", nullable = false)
    private boolean expectedClear;

    @Column(unique = false, defaultValue = "false", nullable = false)
    private boolean delayClear;

    @Column(unique = false, defaultValue = "false", nullable = false)
    private boolean scheduledClear;

    @Column(unique = false, defaultValue = "false", nullable = false)
    private boolean bulletChat;

    @Column(unique = false, defaultValue = "false", nullable = false)
    private boolean inStorageBox;

    /**
     * A long that defaults to 0; the unit is set by whatever code writes it.
     */
    @Column(unique = false, defaultValue = "0", nullable = false)
    private long delayClearTime;

    /**
     * Stored as text, with a default in hours:minutes form.
     */
    @Column(unique = false, defaultValue = "00:00", nullable = false)
    private String scheduledClearTime;

    /**
     * LitePal treats a field named `id` as the row's primary key.
     */
    private long id;

    /**
     * LitePal creates instances through this no-argument constructor when it loads rows.
     */
    public NotificationFlagData() {

    }

    public boolean isExpectedClear() {
        return expectedClear;
    }

    public boolean isDelayClear() {
        return delayClear;
    }

    public boolean isScheduledClear() {
        return scheduledClear;
    }

    public boolean isBulletChat() {
        return bulletChat;
    }

    public boolean isInStorageBox() {
        return inStorageBox;
    }

    public void setExpectedClear(boolean expectedClear) {
        this.expectedClear = expectedClear;
    }

    public void setDelayClear(boolean delayClear) {
        this.delayClear = delayClear;
    }

    public void setScheduledClear(boolean scheduledClear) {
        this.scheduledClear = scheduledClear;
    }

    public void setBulletChat(boolean bulletChat) {
        this.bulletChat = bulletChat;
    }

    public void setInStorageBox(boolean inStorageBox) {
        this.inStorageBox = inStorageBox;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDelayClearTime() {
        return delayClearTime;
    }

    public void setDelayClearTime(long delayClearTime) {
        this.delayClearTime = delayClearTime;
    }

    public String getScheduledClearTime() {
        return scheduledClearTime;
    }

    public void setScheduledClearTime(String scheduledClearTime) {
        this.scheduledClearTime = scheduledClearTime;
    }
}
