package com.zenlabex.android.ui.widgets.settings;

/**
 * Marks view that can hold onEditorAction listeners
 */
public interface ItemEditKeyboardListenerHolder {
    /**
     * Registers a listener for editor actions.
     */
    void setOnItemEditKeyboardListener(ItemEditKeyboardListener listener);
}
