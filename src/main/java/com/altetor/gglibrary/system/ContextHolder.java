package com.altetor.gglibrary.system;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 上下文持有类
 */
@SuppressWarnings("unused")
public class ContextHolder {

    private static ContextHolder instance;
    private WeakReference<Context> activityContext = null;
    private WeakReference<Context> applicationContext = null;
    private WeakReference<Context> serviceContext = null;

    private WeakHashMap<String, Context> keyedContexts = new WeakHashMap<>();
    private WeakHashMap<String, Context> taggedContexts = new WeakHashMap<>();

    public ContextHolder() {

    }

    public ContextHolder(Application application) {
        this.applicationContext = new WeakReference<>(application);
    }

    /**
     * Lazily creates a holder with no application context, so init has effect only if it runs
     * before the first getInstance.
     */
    public static ContextHolder getInstance() {
        if (instance == null) {
            synchronized (ContextHolder.class) {
                if (instance == null) {
                    instance = new ContextHolder();
                }
            }
        }
        return instance;
    }

    public static void init(Application application) {
        if (instance == null) {
            instance = new ContextHolder(application);
        }
    }

    /**
     * serviceContext is left untouched.
     */
    public void clearAll() {
        if (activityContext != null) {
            activityContext.clear();
            activityContext = null;
        }

        keyedContexts.clear();
        taggedContexts.clear();

        if (applicationContext != null) {
            applicationContext.clear();
            applicationContext = null;
        }
    }

    public void clearActivityContext() {
        if (activityContext != null) {
            activityContext.clear();
            activityContext = null;
        }
    }

    public Context getActivityContext() {
        if (activityContext != null) {
            return activityContext.get();
        } else {
            return null;
        }
    }

    /**
     * Throws NullPointerException when no application was given to init, or after clearAll.
     */
    public Context getApplicationContext() {
        return this.applicationContext.get();
    }

    public Context getServiceContext() {
        if (serviceContext != null) {
            return this.serviceContext.get();
        } else {
            return null;
        }
    }

    /**
     * Held weakly, so getActivityContext returns null once the activity is collected.
     */
    public void setActivityContext(Context activity) {
        activityContext = new WeakReference<>(activity);
    }

    public void setServiceContext(Context service) {
        serviceContext = new WeakReference<>(service);
    }

}
