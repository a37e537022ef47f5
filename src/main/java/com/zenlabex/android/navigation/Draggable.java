/*
 * Reports whether an item can be dragged and which View to drag.
 */
package com.zenlabex.android.navigation;

import android.view.View;

public interface Draggable {
    public boolean isDraggable();
    public View getDraggableView();
}
