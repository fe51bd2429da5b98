/*
 * Holds a single lazily created, synchronized instance that keeps an optional Container, a
 * FrameLayout subclass. getView returns that container typed as View, or null while no container
 * is held.
 */
package com.altetor.xumijie.util;

import android.view.View;
import android.widget.FrameLayout;

public class ViewHolder {
    private class Container extends FrameLayout{

        protected Container() {
            super(null);
        }
    }

    private static ViewHolder instance;

    public static synchronized ViewHolder getInstance(){
        if(instance==null){
            instance = new ViewHolder();
        }
        return instance;
    }

    private Container view;
    private boolean shown= false;

    public View getView() {
        Container container = this.view;
        if(container!=null)
            return container;
        return null;
    }
}
