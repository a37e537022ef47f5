/*
 * Response storing one events string, set together with the originating request and read back by
 * getEvents under the same "Events" key.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class ActionSuccessEvent extends Response {

	public ActionSuccessEvent() {
	}

	public void setEvents(Request request, String events) {
		super.initializeFromRequest(request);
		getBundle().putString("Events", events);
	}

	public String getEvents() {
		return getBundle().getString("Events");
	}

}
