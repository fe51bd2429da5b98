/*
 * Serves as the event payload on the default EventBus and provides static helpers that register
 * subscribers and post events. Each post helper builds a type-1 event that carries either message
 * text or an int code, along with optional string or object arguments. Subscribers are expected to
 * tell events apart by message or code. The private defaultInstance keeps a list of subscribers
 * added through registerSticky so that unregisterAll can release them together, while register
 * does not add to that list.
 */
package com.altetor.gglibrary.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.altetor.gglibrary.system.LogUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class EventMessage {
    /**
     * Only its list is used, as the shared registry of tracked subscribers.
     */
    private final static EventMessage defaultInstance = new EventMessage(0, "/");
    private int type;
    /**
     * The unset string fields default to the text "null" rather than Java null, and code is -1
     * unless the code constructor sets it.
     */
    private String message = "null";
    private int code = -1;
    private String stringArg1 = "null", stringArg2 = "null", stringArg3 = "null";
    private int extraInt = 0;
    private int reserved = 0;
    private Object objectArg1;
    private Object objectArg2;
    private Object objectArg3;
    private final ArrayList<Object> list = new ArrayList<>();

    /**
     * With this constructor code stays -1.
     */
    public EventMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * With this constructor message stays the text "null".
     */
    public EventMessage(int type, int code) {
        this.type = type;
        this.code = code;
    }

    /**
     * Works for objects added by either register method, and removing an untracked object from the
     * list does nothing.
     */
    public static void unregister(Object object) {
        if (EventBus.getDefault().isRegistered(object)) {
            EventBus.getDefault().unregister(object);
        }
        defaultInstance.getList().remove(object);
    }

    /**
     * The list is cleared only after each tracked object has been unregistered.
     */
    public static void unregisterAll() {
        for (Object object : defaultInstance.getList()) {
            if (EventBus.getDefault().isRegistered(object)) {
                EventBus.getDefault().unregister(object);
            }
        }
        defaultInstance.getList().clear();
    }

    /**
     * This object is not tracked, so unregisterAll will not release it.
     */
    public static void register(Object object) {
        if (!EventBus.getDefault().isRegistered(object)) {
            EventBus.getDefault().register(object);
        }

    }

    /**
     * Tracking happens only when this call performs the registration, so an object that register
     * already added is never put on the list.
     */
    public static void registerSticky(Object object) {
        if (!EventBus.getDefault().isRegistered(object)) {
            EventBus.getDefault().register(object);
            if (!defaultInstance.getList().contains(object)) {
                defaultInstance.getList().add(object);
            }
        }
    }

    /**
     * The event carries the code and one object, and its message stays the text "null".
     */
    public static void postWithCode(int code, Object objectArg1) {
        EventMessage message = new EventMessage(1, code);
        message.setObjectArg1(objectArg1);
        EventBus.getDefault().post(message);
    }

    public static void post(String message) {
        EventMessage event = new EventMessage(1, message);
        EventBus.getDefault().post(event);
    }

    public static void postWithArgs(String message, Object arg1, Object arg2, Object arg3) {
        EventMessage event = new EventMessage(1, message);
        event.setObjectArg1(arg1);
        event.setObjectArg2(arg2);
        event.setObjectArg3(arg3);
        LogUtils.debug("MessageEvent", "arg1:" + arg1 + "/arg2:" + arg2 + "/arg3:" + arg3);
        EventBus.getDefault().post(event);
    }

    public static void postWithStrings(String message, String arg1, String arg2, String arg3) {
        EventMessage event = new EventMessage(1, message);
        event.setStringArg1(arg1);
        event.setStringArg2(arg2);
        event.setStringArg3(arg3);
        LogUtils.debug("MessageEvent", "arg1:" + arg1 + "/arg2:" + arg2 + "/arg3:" + arg3);
        EventBus.getDefault().post(event);
    }

    public static void postDelayed(final String message, long delayMillis) {
        // Each call creates its own main-looper Handler, so the event is posted from the main
        // thread after the delay.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                EventMessage event = new EventMessage(1, message);
                EventBus.getDefault().post(event);
                // Returning false lets the Handler also run its own handleMessage, which the plain
                // Handler leaves empty.
                return false;
            }
        });
        handler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public static void postSticky(String message, int extraInt) {
        EventMessage event = new EventMessage(1, message);
        event.setExtraInt(extraInt);
        // EventBus keeps the latest sticky event of this class, so a subscriber that registers
        // later still receives it until another sticky post replaces it.
        EventBus.getDefault().postSticky(event);
    }

    public static void moveWindowToTop(Window window) {
        // Only a non-null window whose type equals TYPE_ACCESSIBILITY_OVERLAY triggers the post.
        if (window != null && WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY == window.getAttributes().type) {
            post("message_window_layer_to_top");
        }

    }

    public static void moveLayoutParamsToTop(WindowManager.LayoutParams params) {
        // This applies the same accessibility-overlay check as moveWindowToTop, but to bare layout
        // params.
        if (params != null && WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY == params.type) {
            post("message_window_layer_to_top");
        }

    }

    public String getStringArg1() {
        return this.stringArg1;
    }

    public String getStringArg2() {
        return this.stringArg2;
    }

    public String getStringArg3() {
        return this.stringArg3;
    }

    public int getExtraInt() {
        return this.extraInt;
    }

    public String getMessage() {
        return this.message;
    }

    public int getCode() {
        return this.code;
    }

    public Object getObjectArg1() {
        return this.objectArg1;
    }

    public Object getObjectArg2() {
        return this.objectArg2;
    }

    /**
     * This returns the live list rather than a copy, so callers that change it change the shared
     * registry.
     */
    public ArrayList<Object> getList() {
        return this.list;
    }

    public void setStringArg1(String stringArg1) {
        this.stringArg1 = stringArg1;
    }

    @Override
    public String toString() {
        // The output shows only type and message; the code and the arguments are left out.
        return "EventMessage{type=" + this.type + ", message='" + this.message + "'}";
    }

    public void setStringArg2(String stringArg2) {
        this.stringArg2 = stringArg2;
    }

    public void setStringArg3(String stringArg3) {
        this.stringArg3 = stringArg3;
    }

    public void setExtraInt(int extraInt) {
        this.extraInt = extraInt;
    }

    public void setObjectArg1(Object objectArg1) {
        this.objectArg1 = objectArg1;
    }

    public void setObjectArg2(Object objectArg2) {
        this.objectArg2 = objectArg2;
    }

    public void setObjectArg3(Object objectArg3) {
        this.objectArg3 = objectArg3;
    }
}
