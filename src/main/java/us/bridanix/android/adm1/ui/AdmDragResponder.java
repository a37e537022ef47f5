package us.bridanix.android.adm1.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base for views taking part in drag and drop. Hover, acceptance and drop are separate calls.
 * Callers such as AdmLocalSourceContainerView check canAccept before forwarding onDragOver to a
 * child.
 */
public abstract class AdmDragResponder extends FrameLayout
{
    public AdmDragResponder(Context context) {
        super(context);
    }

    public AdmDragResponder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdmDragResponder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Restore the view's background after a drag has left it.
     */
    public abstract boolean refreshHover();

    /**
     * Try to accept a drag.
     * @param dropPoint Coordinates of drop
     * @param dropObject Object being dropped
     */
    public abstract boolean onDragOver(Point dropPoint, Object dropObject);

    /**
     * Specify whether this view can accept the given drop object.
     * @param dropObject Object being dragged over this view.
     * @return true if this view will accept the drop.
     */
    public abstract boolean canAccept(Object dropObject);

    /**
     * Handle the actual drop operation.
     * @param dropPoint Coordinates of drop
     * @param dropObject  Object being dropped
     * @return true if onDrop was handled, false otherwise.
     */
    public abstract boolean onDrop(Point dropPoint, Object dropObject);
}
