/*
 * Wraps the system clipboard service. It registers one primary-clip listener at construction and
 * forwards each change to a list of Listener callbacks after a 100 ms debounce on a Handler.
 * getOrCreate builds a single shared instance on first use, and getInstance returns that instance,
 * or null before any getOrCreate call. copyText puts a plain-text ClipData on the clipboard.
 */
package com.altetor.xumijie.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ClipboardHelper {
    private static ClipboardHelper instance = null;
    private ClipboardManager clipboardManager;
    private Context context;

    public ClipboardHelper(Context context) {
        this.context = context;
        clipboardManager = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Field initializers for handler, clipListener and notifier run before this constructor
        // body, so clipListener is already non-null here even though it is declared further down.
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the helper, and
     * notifications are delivered on that thread.
     */
    private Handler handler = new Handler();
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Removing the pending notifier before reposting it means a burst of changes less than
            // 100 ms apart produces one notification, sent 100 ms after the last change.
            handler.removeCallbacks(notifier);
            handler.postDelayed(notifier, 100); // 防抖
        }
    };
    private Notifier notifier = new Notifier();

    private class Notifier implements Runnable {
        @Override
        public void run() {
            for (Listener listener : listeners) {
                listener.onClipChanged(clipboardManager);
            }
        }
    }

    private List<Listener> listeners = new ArrayList<>();

    public static ClipboardHelper getInstance() {
        return instance;
    }

    public static ClipboardHelper getOrCreate(Context context) {
        if (instance == null) {
            // Only the context from the first call is kept. Later callers get the same instance
            // whatever context they pass.
            instance = new ClipboardHelper(context);
        }
        return instance;
    }

    public void copyText(String label, String text) {
        ClipData data = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(data);
    }

    public interface Listener {
        void onClipChanged(ClipboardManager clipboardManager);
    }
}
