/*
 * Carries drag and drop events over LocalBroadcastManager. Action names embed the source name and
 * the context's hash code, so only receivers registered through registerReceivers with the same
 * name and Context hear a source's broadcasts. Broadcasts are synchronous, so every receiver has
 * run before startDrag or dropIntent returns, and dropIntent then reads the handled flag back from
 * the intent. The static dragging flag is one value shared by all sources.
 */
package com.zenlabex.android.ui.widgets.dragndrop;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;

public abstract class DragAndDropSource<IntentType extends DragAndDropSource.DragAndDropIntent> {

    public static boolean dragging = false;

    private final String sourceName;

    public DragAndDropSource(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Removes both the start and end receivers that registerReceivers added.
     */
    static void unregisterReceivers(DragAndDropReceiver<?> receiver, Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(receiver.getStartReceiver());
        broadcastManager.unregisterReceiver(receiver.getEndReceiver());
    }

    static void registerReceivers(DragAndDropReceiver<?> receiver, Context context, String sourceName) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // E.g. source name a and hash code 42 give DRAG_AND_DROP_SOURCE_DRAG-a-42; the matching
        // drop action differs only in its prefix.
        String startAction = String.format("DRAG_AND_DROP_SOURCE_DRAG-%s-%d", sourceName, context.hashCode());
        broadcastManager.registerReceiver(receiver.getStartReceiver(), new IntentFilter(startAction));

        String endAction = String.format("DRAG_AND_DROP_SOURCE_DROP-%s-%d", sourceName, context.hashCode());
        broadcastManager.registerReceiver(receiver.getEndReceiver(), new IntentFilter(endAction));
    }

    public void startDrag(Context context, Point dragPoint, IntentType intent) {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        // Coordinates travel as int extras that receivers read back with getDragPoint.
        intent.setAction(String.format("DRAG_AND_DROP_SOURCE_DRAG-%s-%d", sourceName, context.hashCode()));
        intent.putExtra("DRAG_AND_DROP_SOURCE_X", dragPoint.x);
        intent.putExtra("DRAG_AND_DROP_SOURCE_Y", dragPoint.y);
        broadcastManager.sendBroadcastSync(intent);
    }

    public boolean dropIntent(Context context, Point dropPoint, IntentType intent) {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        intent.setAction(String.format("DRAG_AND_DROP_SOURCE_DROP-%s-%d", sourceName, context.hashCode()));
        intent.putExtra("DRAG_AND_DROP_SOURCE_X", dropPoint.x);
        intent.putExtra("DRAG_AND_DROP_SOURCE_Y", dropPoint.y);
        broadcastManager.sendBroadcastSync(intent);
        // False unless a receiver set the handled flag on this intent during the broadcast.
        return intent.isDropHandled();
    }

    public static abstract class DragAndDropIntent extends Intent {

        public DragAndDropIntent() {
            super();
        }

        public Point getDragPoint() {
            // A missing coordinate comes back as -1.
            int x = this.getIntExtra("DRAG_AND_DROP_SOURCE_X", -1);
            int y = this.getIntExtra("DRAG_AND_DROP_SOURCE_Y", -1);
            return new Point(x, y);
        }

        public void setDropHandled(boolean dropHandled) {
            this.putExtra("DRAG_AND_DROP_DROP_HANDLED", dropHandled);
        }

        public boolean isDropHandled() {
            return this.getBooleanExtra("DRAG_AND_DROP_DROP_HANDLED", false);
        }
    }
}
