package com.altetor.xumijie.view.floatButton.floattoolbar;

import android.content.Context;

/*
Creates a FloatBarBuilder placed at the given position.
 */
public interface FloatBarFactory {
    /**
     * FloatBarFactoryLookup returns these implementations, keyed by button class name.
     */
    public FloatBarBuilder create(Context applicationContext, int x, int y, int gravity);
}
