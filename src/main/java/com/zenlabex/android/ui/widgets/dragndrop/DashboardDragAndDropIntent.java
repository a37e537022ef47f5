package com.zenlabex.android.ui.widgets.dragndrop;

import android.view.View;

import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.ui.widgets.NodeView;
import com.zenlabex.android.ui.widgets.ZoneView;
import com.zenlabex.android.zones.Zone;

/**
 * The target is the view being dragged from. getSourceNode and getSourceZone cast it, so each
 * works only when the target is that view type.
 */
public class DashboardDragAndDropIntent extends DragAndDropSource.DragAndDropIntent {

    private View targetView = null;

    public DashboardDragAndDropIntent(View dragView, View targetView) {
        this.targetView = targetView;
    }

    public View getTargetView() {
        return targetView;
    }

    public ZoneGroup getSourceNode() {
        return ((NodeView) targetView).getNode();
    }

    public Zone getSourceZone() {
        return ((ZoneView) targetView).getZone();
    }
}
