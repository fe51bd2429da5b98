package com.altetor.gglibrary.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.altetor.gglibrary.event.EventMessage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * AppCompat activity that is subscribed to the event bus while it exists. Subclasses override
 * onReceiveMsg1 (without @Subscribe) to see every EventMessage on the main thread.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventMessage.register(this);
    }

    @Override
    protected void onDestroy() {
        EventMessage.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg1(EventMessage eventMessage) {
    }
}
