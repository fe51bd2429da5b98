package com.altetor.xumijie.service.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Mutable holder refilled for each event. Fields are volatile, so other threads see the latest
 * value of each field, but a set of fields is not updated atomically.
 */
public class AccessibilityEventData {
    private volatile AccessibilityNodeInfo source = null;
    private volatile int eventType = 0;
    private volatile long eventTime = 0;
    private volatile String extraText = null;
    private volatile String packageName = null;
    private volatile String sourceClassName = null;
    private volatile String className = null;

    /**
     * reset() only drops the source reference and never recycles it. Whoever owns the node must
     * recycle it first.
     */
    public void reset() {
        source = null;
        eventType = 0;
        eventTime = 0;
        extraText = null;
        packageName = null;
        sourceClassName = null;
        className = null;
    }

    public String getClassName() {
        return className;
    }

    public String getSourceClassName() {
        return sourceClassName;
    }

    public int getEventType() {
        return eventType;
    }

    public String getPackageName() {
        return packageName;
    }

    public AccessibilityNodeInfo getSource() {
        return source;
    }

    /**
     * Returns an independent copy that the caller must recycle, or null when there is no source.
     */
    public AccessibilityNodeInfo copySource() {
        // Read once, so a reset on another thread between the check and the copy cannot pass null.
        AccessibilityNodeInfo source = this.source;
        if (source != null) {
            return AccessibilityNodeInfo.obtain(source);
        } else {
            return source;
        }
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSourceClassName(String sourceClassName) {
        this.sourceClassName = sourceClassName;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSource(AccessibilityNodeInfo source) {
        this.source = source;
    }

}
