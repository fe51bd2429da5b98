/*
 * Wraps an installed app's ApplicationInfo with its package name and a selected flag, as a LitePal
 * model class through LitePalSupport. The package name is kept apart from the ApplicationInfo and
 * is what the adapter matches items by across reloads.
 */
package com.altetor.gglibrary.app.appmanager;

import android.content.pm.ApplicationInfo;

import org.litepal.crud.LitePalSupport;

public class AppManagerApplicationInfo extends LitePalSupport {

    private ApplicationInfo applicationInfo;
    private String packageName;
    private boolean selected;

    public AppManagerApplicationInfo() {
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
