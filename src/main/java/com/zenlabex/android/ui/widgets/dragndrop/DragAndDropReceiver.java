package com.zenlabex.android.ui.widgets.dragndrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *	Generic reusable implementation of a broadcast receiver class that a client
 *	can register to listen to received "drag started" and "drag ended" intents
 */
public class DragAndDropReceiver<IntentType extends DragAndDropSource.DragAndDropIntent> {
	/**
	 * Both receivers are registered for this action.
	 */
	private final String action;
	private boolean receiving = false;
	
	@SuppressWarnings("unchecked")
	private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Set before the callback so a subclass sees isReceiving() as true inside
			// onDragStarted.
			receiving = true;
			onDragStarted((IntentType)intent);
		}
	};
	
	@SuppressWarnings("unchecked")
	private final BroadcastReceiver endReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Because of erasure, this cast checks only for DragAndDropIntent.
			IntentType dropIntent = (IntentType)intent;
			// A receiver that decides to cancel marks the drop as handled on the received intent.
			if (shouldCancel(dropIntent)) {
				dropIntent.setDropHandled(true);
			}
			// Cleared whether or not the drag was cancelled, so isReceiving() is false after any
			// end broadcast.
			receiving = false;
		}
	};
	
	public DragAndDropReceiver(String action) {
		this.action = action;
	}
	
	/**
	 *	Get the BroadcastReceiver implementation for "drag started"
	 */
	BroadcastReceiver getStartReceiver() {
		return startReceiver;
	}
	
	/**
	 *	Register to receive the two kinds of intents
	 */
	public void register(Context context) {
		DragAndDropSource.registerReceivers(this, context, action);
	}
	
	/**
	 *	Notification that a drag that matches this receiver has started
	 *  @param intent the received intent
	 */
	protected void onDragStarted(IntentType intent) {
	}
	
	/**
	 *	Get the BroadcastReceiver implementation for "drag ended"
	 */	
	BroadcastReceiver getEndReceiver() {
		return endReceiver;
	}

	/**
	 *	Unregister receivers
	 *	@param context the context to do the unregistering on
	 */
	public void unregister(Context context) {
		DragAndDropSource.unregisterReceivers(this, context);
	}
	
	/**
	 * Override in derived class to implement behavior to decide if/when 
	 * to cancel a drag operation. Default implementation returns false
	 */
	protected boolean shouldCancel(IntentType intent) {
		return false;
	}
	
	/**
	 * Are we currently in the middle of processing a drag?
	 */
	public boolean isReceiving() {
		return receiving;
	}
}
