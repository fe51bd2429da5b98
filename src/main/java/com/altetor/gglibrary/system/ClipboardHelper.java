package com.altetor.gglibrary.system;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 剪切板工具类
 */
@SuppressWarnings("unused")
public class ClipboardHelper {

    /**
     * Set by init. getInstance returns null until init has run.
     */
    private static ClipboardHelper instance;
    private Context context;
    private ClipboardManager clipboardManager;
    /**
     * A Handler built this way binds to the constructing thread's Looper, so construct on a Looper
     * thread; listener callbacks run there.
     */
    private Handler handler = new Handler();
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // Debounces bursts of changes: one dispatch fires 100 ms after the last change.
            handler.removeCallbacks(dispatchTask);
            handler.postDelayed(dispatchTask, 100);
        }
    };
    private ClipListenerDispatcher dispatchTask = new ClipListenerDispatcher();
    private List<ClipChangeListener> listeners = new ArrayList<>();

    /**
     * The constructor is public, so every extra instance registers its own clipboard listener.
     */
    public ClipboardHelper(Context context) {
        this.context = context;
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    public static ClipboardHelper getInstance() {
        return instance;
    }

    /**
     * Only the first context's application is used; later calls return the existing instance.
     */
    public static ClipboardHelper init(Context context) {
        if (instance == null) {
            instance = new ClipboardHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A listener already present, compared by equals, is not added twice.
     */
    public void addListener(ClipChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ClipChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns only the first item's text, or null when there is no clip.
     */
    public CharSequence getText() {
        if (!hasContent()) {
            return null;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        ClipData.Item item = clipData.getItemAt(0);
        return item.coerceToText(context);
    }

    public void setText(String label, String text) {
        ClipData plainClip = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(plainClip);
    }

    /**
     * Counts items only for plain-text or HTML clips; otherwise returns 0.
     */
    public int getItemCount() {
        if (!hasContent()) {
            return 0;
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) | (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            return clipData.getItemCount();
        }
        return 0;
    }

    /**
     * Returns "" when the clip is absent or is neither plain text nor HTML.
     */
    public String getTextAsString() {
        if (!hasContent()) {
            return "";
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) | (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
            return String.valueOf(getText());
        }
        return "";
    }

    public boolean hasContent() {
        return clipboardManager.hasPrimaryClip();
    }

    /**
     * Iterates the live list, so adding a listener from inside a callback throws
     * ConcurrentModificationException.
     */
    private class ClipListenerDispatcher implements Runnable {
        @Override
        public void run() {
            for (ClipChangeListener listener : listeners) {
                listener.onClipboardChanged(clipboardManager);
            }
        }
    }

    public interface ClipChangeListener {
        void onClipboardChanged(ClipboardManager clipboardManager);
    }
}
