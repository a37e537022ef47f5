/*
 * Response that packs a list of events into its bundle under numbered keys "event.0", "event.1"
 * and so on, with "event.count" holding the length. appendEvent adds one, getEvent rebuilds one
 * through Command.fromBundle, and dispatchEvents feeds them to a listener in index order.
 * SubscriptionListener is the receiving side: given a response of this type it dispatches the
 * packed events to its CommandListener.
 */
package com.zenlabex.android.service.events.upnp;

import android.os.Bundle;

import com.zenlabex.android.service.Command;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.utils.LogUtils;

public class EventSubscription extends ActionCompleteEvent {

	private static final String TAG = LogUtils.tagFor(EventSubscription.class);

	/**
	 * Example: with a count of 2 the event goes under "event.2" and the count becomes 3.
	 */
	public void appendEvent(Event event) {
		int eventCount = getBundle().getInt("event.count", 0);
		String entryKey = String.format("event.%d", eventCount);
		getBundle().putBundle(entryKey, event.getBundle());
		getBundle().putInt("event.count", eventCount + 1);
	}

	public void dispatchEvents(ServiceClient.CommandListener listener) {
		int eventCount = getEventCount();
		// A null listener skips the loop; entries that do not rebuild as an Event are passed over
		// without stopping it.
		for (int i = 0; listener != null && i < eventCount; ++i) {
			Event event = getEvent(i);
			if (event != null) {
				listener.onEvent(event);
			}
		}
	}

	public Event getEvent(int index) {
		String entryKey = String.format("event.%d", index);
		Bundle eventBundle = getBundle().getBundle(entryKey);
		Event event = null;
		Command command = Command.fromBundle(eventBundle);
		// Commands of any other type give null, which dispatchEvents skips.
		if (command instanceof Event) {
			event = (Event) command;
		}
		return event;
	}

	public int getEventCount() {
		return getBundle().getInt("event.count", 0);
	}

	public static class SubscriptionListener implements
			ServiceClient.ResponseCallback {
		private ServiceClient.CommandListener callback;

		public SubscriptionListener(ServiceClient.CommandListener callback) {
			this.setCallback(callback);
		}

		@Override
		public void onError() {
			String tag = TAG;
		}

		protected void dispatchTo(EventSubscription response) {
			response.dispatchEvents(this.callback);
		}

		/**
		 * Only EventSubscription responses are dispatched; any other type goes to onError.
		 */
		@Override
		public void onResponse(Response response) {
			if (response instanceof EventSubscription) {
				dispatchTo((EventSubscription) response);
			} else {
				String tag = TAG;
				String message = "Receive wrong response type: "
						+ response.getClassName();
				onError();
			}
		}

		public void setCallback(ServiceClient.CommandListener callback) {
			this.callback = callback;
		}
	}
}
