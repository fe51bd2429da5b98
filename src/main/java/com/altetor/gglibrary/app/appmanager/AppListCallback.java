/*
 * Receives one list of loaded items; AppSelectDialog implements it to refill its adapter.
 */
package com.altetor.gglibrary.app.appmanager;

import java.util.ArrayList;

public interface AppListCallback<T> {
        void onItemsLoaded(ArrayList<T> items);
    }
