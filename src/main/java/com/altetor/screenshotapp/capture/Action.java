/*
 * Single-method callback interface whose perform takes no arguments and returns nothing.
 */
package com.altetor.screenshotapp.capture;

public interface Action {
    void perform();
}
