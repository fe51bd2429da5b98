package com.altetor.gglibrary.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * AppCompat dialog that the library's dialogs extend; it takes the dialog theme of the context.
 */
public class BaseDialog extends AppCompatDialog {

    public BaseDialog(Context context) {
        super(context);
    }
}
