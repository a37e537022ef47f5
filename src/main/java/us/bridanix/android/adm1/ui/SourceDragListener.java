package us.bridanix.android.adm1.ui;

import android.widget.AbsListView;

/**
 * Drag listener for the dashboard source list that selects the source an item is dropped on.
 */
class SourceDragListener extends AdmSourceHolder.DragDropHandler {
	final AdmSourceHolder owner;

	/**
	 * Create new listener.
	 * @param owner Fragment that owns the list.
	 * @param listView List view to listen for events on.
	 */
	SourceDragListener(AdmSourceHolder owner, AbsListView listView) {
		// DragDropHandler is an inner class, so the enclosing fragment must be supplied for the
		// superclass constructor.
		owner.super(listView);
		this.owner = owner;
	}

	@Override
	protected void onDropped(Object item, AdmDragResponder responder) {
		// Drops on anything other than a dashboard list item leave the selection unchanged.
		if (responder instanceof AdmDashboardListItem) {
			AdmDashboardListItem listItem = (AdmDashboardListItem) responder;
			String sourceId = listItem.getSourceId();
			owner.setSelectedSource(sourceId);
		}
	}
}
