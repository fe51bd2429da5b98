/*
 * Lets factory code size, give an icon to, and name any floating button.
 */
package com.altetor.xumijie.view.contracts;

import android.view.ViewParent;

public interface FloatItem {
    void setSize(int size, int rate);
    void setImageResource(int resource);
    void setTransitionNamej(String s);
    ViewParent getParentj(); 
}
