/*
 * Callback that receives only the TextView whose editor action fired and returns a boolean result.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.widget.TextView;

/**
 * Antipod to TextView.OnEditorActionListener.
 */
public interface ItemEditKeyboardListener {
    boolean onEditorAction(TextView view);
}
