/*
 * Behaves exactly as MainActivity; its onCreate only delegates to the parent.
 */
package com.altetor.xumijie.activity;

import android.os.Bundle;

public class ExcludeRecentsMainActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
