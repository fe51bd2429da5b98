package com.altetor.xumijie.view;

import android.graphics.drawable.Drawable;

/**
 * One cell of the main panel grid or of a floating toolbar. A panel cell's key is the class name
 * of its button (ButtonFactory); filler cells and toolbar items have none. setLabelText and
 * setTitle both set the label that the cell shows. No item sets an icon or data yet.
 */
public class AppItem {
    private String className;
    private String label;
    private Drawable icon;
    private Object data;

    public void setClassName(String className) {
        this.className = className;
    }

    public String getKey() {
        return className;
    }

    public void setLabelText(String labelText) {
        this.label = labelText;
    }

    public void setTitle(String title) {
        this.label = title;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Object getData() {
        return data;
    }
}
