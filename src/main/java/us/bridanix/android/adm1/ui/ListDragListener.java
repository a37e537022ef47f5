package us.bridanix.android.adm1.ui;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;
import android.view.View.OnDragListener;
import android.widget.AbsListView;

import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ViewUtils;

/**
 * Listens to drag events on a list view and forwards them to the list's responder views.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ListDragListener implements OnDragListener {
	@SuppressWarnings("unused")
	private static final String TAG = LogUtils.tagFor(ListDragListener.class);

	private AbsListView listView;
	private boolean dropAccepted;
	private Rect listBounds;

	/**
	 * Create new listener for an existing list view.
	 * @param listView List view to listen for events on.
	 */
	public ListDragListener(AbsListView listView) {
		this.listView = listView;
		// Taken once here. onDrag and updateBounds refresh it because the list can move on screen.
		listBounds = ViewUtils.getScreenBounds(this.listView);
	}

	/**
	 * Called when the an item has been sucessfully dropped onto a responder.
	 * @param item Item being dropped. This is the object that was set as the drag targets tag.
	 * @param responder Responder that received the item.
	 */
	protected abstract void onDropped(Object item, AdmDragResponder responder);

	/**
	 * Called when the drag/dropp operation has ended.
	 * @param item Item being dropped that was set as the drag view's "tag" property.
	 * @param accepted True if the drop was accepted by a responder.
	 */
	protected abstract void onDragEnded(Object item, boolean accepted);

	/**
	 * Tells all responders to refresh their hover state.
	 * @return Always true.
	 */
	protected boolean refreshResponders() {
		boolean result = true;

		// Iterate over all the responders (top-level children views) that belong to this list view.
		int count = listView.getCount();
		// Loops over adapter items, but getChildAt only covers visible children and returns null
		// beyond them. The instanceof check skips those.
		for (int i = 0; i < count; i++) {
			View view = listView.getChildAt(i);

			if (view instanceof AdmDragResponder) {
				((AdmDragResponder) view).refreshHover();
			}
		}

		return(result);
	}

	/**
	 * Called when the drag leaves the list; passes a null location to each responder that accepts the target.
	 * @param target Object that is being dragged or moved, from the dragShadowBuilder tag property.
	 * @return True if operation is successful.
	 */
	protected boolean notifyResponders(Object target) {
		boolean result = false;

		// Ensure we have a valid drag view.
		if (target != null) {
			result = true;

			// Iterate over all the responders (top-level children views) that belong to this list view.
			int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);

				if (view instanceof AdmDragResponder) {
					AdmDragResponder responder = (AdmDragResponder) view;

					// A null point tells the responder that the drag has left the list.
					if (responder.canAccept(target)) {
						responder.onDragOver(null, target);
					}
				}
			}
		}

		return(result);
	}

	/**
	 * Called to have to pass the drag location to the responders and notify them of position updates.
	 * <p><i>x</i> and <i>y</i> locations are screen coordinates.
	 * @param dragView Object that is being dragged or moved, from the dragShadowBuilder tag property.
	 * @param x Horizontal location of drag, in pixels, on screen.
	 * @param y Vertical location of drag, in pixels, on screen.
	 * @return True if operation is successful.
	 */
	protected boolean onDragMove(Object dragView, int x, int y) {
		boolean result = false;

		// Ensure we have valid drag view and location in drag region.
		if (dragView != null) {
			Rect bounds = listBounds;

			// Scroll the list if necessary...
			if ((bounds.left <= x) && (x < bounds.right)) {
				double listHeight = bounds.height();
				double margin = listHeight / 2.0f;

				if (margin > 0) {
					// direction runs from -1 at the top edge to +1 at the bottom. For example,
					// with height 800 and y 700 px below the top: (700-400)/400 = 0.75, so speed =
					// 9 px down. Only the outer 17.5% at each end scrolls.
					double direction = ((((double)y) - bounds.top) - margin) / margin;

					if (Math.abs(direction) > 0.65) {
						int speed = (int)(12 * direction);

						listView.smoothScrollBy(speed, 0);
					}
				}
			}

			result = true;

			// Iterate over all the responders (top-level children views) that belong to this list view.
			int count = listView.getChildCount();
			// Responders receive screen coordinates.
			Point point = new Point(x, y);
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);

				if (view instanceof AdmDragResponder) {
					AdmDragResponder responder = (AdmDragResponder) view;

					if (responder.canAccept(dragView)) {
						responder.onDragOver(point, dragView);
					}
				}
			}
		}

		return(result);
	}

	/**
	 * Update the screen bounds for the list. Note this is normally called automatically.
	 */
	public void updateBounds() {
		listBounds = ViewUtils.getScreenBounds(listView);
	}

	/**
	 * Called when a drag operation has started.
	 * @param dragView View being dragged or moved, from the dragShadowBuilder tag property.
	 */
	protected abstract void onDragStarted(Object dragView);

	/**
	 * Handles the drop operation. If drop is successful, the <i>onDropped</i> abstract method will also be
	 * called.
	 * <p><i>x</i> and <i>y</i> locations are screen coordinates.
	 * @param dragView View being dragged or moved, from the dragShadowBuilder tag property.
	 * @param x Horizontal drop location, in pixels, on screen.
	 * @param y Vertical drop location, in pixels, on screen.
	 * @return True if operation is successful.
	 */
	protected boolean onDrop(Object dragView, int x, int y) {
		boolean result = false;

		// Ensure we have valid drag view and location in drag region.
		if (dragView != null) {

			// Iterate over all the responders (top-level children views) that belong to this list view.
			int count = listView.getCount();
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);

				if (view instanceof AdmDragResponder) {
					AdmDragResponder responder = (AdmDragResponder) view;

					if (responder.canAccept(dragView)) {
						// Check if drop location is over this particular responder.
						Point point = new Point(x, y);

						// The first accepting responder that contains the point takes the drop,
						// and the search stops there even if its onDrop returns false.
						if (ViewUtils.containsPoint(((View) responder), point)) {
							result = responder.onDrop(point, dragView);

							if (result) {
								onDropped(dragView, responder);
							}
							break;
						}
					}
				}
			}
		}

		return(result);
	}

	/**
	 * Called to have the concrete class handle a change in the drag position.
	 * <p><i>x</i> and <i>y</i> locations should be relative to the top-left corner of the list view.
	 * @param dragView View being dragged or moved, from the dragShadowBuilder tag property.
	 * @param x Horizontal drag location, in pixels, relative to list view.
	 * @param y Vertical drag location, in pixels, relative to list view.
	 */
	protected abstract void onDragPosition(Object dragView, int x, int y);

	@Override
	public boolean onDrag(View listView, DragEvent event) {
		// The list may have moved since the last event, and the offsets below depend on current
		// bounds.
		updateBounds();

		boolean result = false;

		switch (event.getAction()) {
    		case DragEvent.ACTION_DRAG_STARTED:
    			// Returning true from DRAG_STARTED is what keeps this listener receiving later
    			// events for this drag.
    			result = true;
    			// Reset per drag so ENDED does not report a previous drag's result.
    			dropAccepted = false;
    			onDragStarted(event.getLocalState());
    			break;
    		case DragEvent.ACTION_DRAG_LOCATION:
    			// Event coordinates are list-relative. Adding the list's screen origin converts
    			// them, e.g. x 30 with left 200 gives 230.
    			int x = (int) event.getX() + listBounds.left;
    			int y = (int) event.getY() + listBounds.top;
    			result = onDragMove(event.getLocalState(), x, y);
    			onDragPosition(event.getLocalState(), (int)event.getX(), (int)event.getY());
    			break;
    		case DragEvent.ACTION_DROP:
    			x = (int) event.getX() + listBounds.left;
    			y = (int) event.getY() + listBounds.top;
    			// Stored because DRAG_ENDED carries no drop result of its own.
    			dropAccepted = onDrop(event.getLocalState(), x, y);
    			result = dropAccepted;
				break;
    		case DragEvent.ACTION_DRAG_EXITED:
    			result = notifyResponders(event.getLocalState());
    			break;
    		case DragEvent.ACTION_DRAG_ENDED:
    			// Ends with a hover refresh so no responder stays highlighted.
    			onDragEnded(event.getLocalState(), dropAccepted);
    			result = refreshResponders();
    			break;
    	}

		return(result);
	}
}
