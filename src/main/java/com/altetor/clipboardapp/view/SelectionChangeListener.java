/*
 * Callback that receives the number of selected items and the total item count after a selection
 * change.
 */
package com.altetor.clipboardapp.view;

public interface SelectionChangeListener {
    void onSelectionChanged(int selectedCount, int itemCount);
}
