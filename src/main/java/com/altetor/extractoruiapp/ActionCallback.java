/*
 * Single-method callback that a caller invokes to run an action.
 */
package com.altetor.extractoruiapp;

public interface ActionCallback {
    void execute();
}
