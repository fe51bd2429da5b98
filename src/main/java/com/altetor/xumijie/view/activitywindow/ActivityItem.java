/*
 * Holds the title, subtitle and icon for one row of the activity list; CurrentActivityWindow fills
 * it through the setters and ActivityItemAdapter reads it when drawing rows. Every field starts
 * null.
 */
package com.altetor.xumijie.view.activitywindow;

import android.graphics.drawable.Drawable;

public class ActivityItem {
    private String title;
    private String subtitle;
    private Drawable icon;

    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public Drawable getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
