/*
 * Detects when a finger pressed on a grid item has moved far enough to count as a drag, and then
 * asks the AdmZoneView under it to start a zone drag. Each press point is stored by pointer index
 * on ACTION_DOWN, compared on ACTION_MOVE, and dropped once a drag starts or the finger lifts.
 * Subclasses can react to the lift through onTouchReleased.
 */
package us.bridanix.android.adm1.ui;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class GridTouchListener implements View.OnTouchListener {

    private GridView gridView;
    /**
     * Press positions keyed by the pointer index from getActionIndex. An entry exists only between
     * a down on an item and either the drag start or the up.
     */
    private SparseArray<Point> touchPoints = new SparseArray<Point>();

    public GridTouchListener(GridView gridView) {
        this.gridView = gridView;
    }
    
    /**
     * Hook called after every ACTION_UP, once the pointer's entry has been removed.
     */
    protected void onTouchReleased() {
    	// default does nothing
    }

    @TargetApi(8)
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	int action = event.getActionMasked();
    	int fingerIdx = event.getActionIndex();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	Point touchPoint = new Point((int)event.getX(fingerIdx), (int)event.getY(fingerIdx));
            // A press outside any item is neither consumed nor recorded, so later moves find no
            // start point and are ignored.
            if (gridView.pointToPosition(touchPoint.x, touchPoint.y) == -1) {
            	    return false;
            }
        	touchPoints.put(fingerIdx, touchPoint);
            return true;
            
        case MotionEvent.ACTION_UP:
        	touchPoints.remove(fingerIdx);
        	onTouchReleased();
            // Returning false lets the grid's own touch handling still see the lift.
            return false;
            
        case MotionEvent.ACTION_MOVE:
            int x = (int) event.getX(fingerIdx);
            int y = (int) event.getY(fingerIdx);
            // pointToPosition gives an adapter position, and subtracting the first visible
            // position turns it into a child index for getChildAt.
            int position = gridView.pointToPosition(x, y) - gridView.getFirstVisiblePosition();
            int childCount = gridView.getChildCount();
            Point lastTouchPoint = touchPoints.get(fingerIdx);
            
            if (position < 0 || position >= childCount || lastTouchPoint == null) {
            		return true;
            }

            // Once the finger has moved farther than the threshold, start dragging the zone under it.
            int minTolerance = 3;
            int dx = x - lastTouchPoint.x;
            int dy = y - lastTouchPoint.y;
            // Example: a press at (10,10) and a move to (12,13) give dx 2 and dy 3, a distance of
            // about 3.6, which exceeds 3.
            double distanceMoved = Math.sqrt(dx * dx + dy * dy);
            if (distanceMoved > minTolerance) {  
            	// Removing the start point means a drag is started at most once per press.
            	touchPoints.remove(fingerIdx);
                View item = gridView.getChildAt(position);
            	if (item instanceof AdmZoneView) {
                    ((AdmZoneView) item).startZoneDrag();
            	}
            	
            	return false;
            }
             
            return true;
        }
        return false;
    }

}
