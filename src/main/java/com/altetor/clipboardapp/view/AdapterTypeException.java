/*
 * Checked exception carrying only a message; TaoRecyclerView creates it and logs it when given an
 * adapter that is not a ClipAdapter.
 */
package com.altetor.clipboardapp.view;

public class AdapterTypeException extends Exception {

    public AdapterTypeException(String msg){
            super(msg);
    }
}
