package com.altetor.gglibrary.ui.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message shown as a toast: makeText(...).prepare().show(). The duration is a Toast
 * duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG).
 */
public class MessageToast {
    /**
     * The platform's own toast look, the only style there is.
     */
    public static final int DEFAULT_STYLE = 0;

    private final Context context;
    private final int duration;
    private final CharSequence text;
    private Toast toast;

    private MessageToast(Context context, int duration, CharSequence text) {
        this.context = context;
        this.duration = duration;
        this.text = text;
    }

    public static MessageToast makeText(Context context, int duration, CharSequence text, int style) {
        return new MessageToast(context, duration, text);
    }

    /**
     * Builds the toast; it must run on a thread with a Looper, as Toast requires.
     */
    public MessageToast prepare() {
        toast = Toast.makeText(context.getApplicationContext(), text, duration);
        return this;
    }

    public void show() {
        toast.show();
    }
}
