/*
 * Activity that shows the main layout and passes messages delivered to onReceiveMsg1 straight on
 * to the base class.
 */
package com.altetor.extractoruiapp.jieba;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.altetor.extractoruiapp.LayoutIds;
import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.event.EventMessage;

public class MainActivity extends BaseActivity {
    private EditText editText;
    private Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main);
    }

    @Override
    public void onReceiveMsg1(EventMessage message) {
        super.onReceiveMsg1(message);
    }
}
