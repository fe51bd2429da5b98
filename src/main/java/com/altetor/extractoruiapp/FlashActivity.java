/*
 * Activity that only sets the flash layout on creation; its message, start and restart overrides
 * pass straight through to BaseActivity and add no behaviour of their own.
 */
package com.altetor.extractoruiapp;

import android.os.Bundle;

import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.event.EventMessage;

public class FlashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.flashLayout);
    }

    @Override
    public void onReceiveMsg1(EventMessage msg) {
        super.onReceiveMsg1(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }
}
