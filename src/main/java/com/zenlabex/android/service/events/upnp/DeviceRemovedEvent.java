/*
 * Event for a removed device; handleEvent formats the description after a header ending in a
 * newline and checks verbose logging before building a message.
 */
package com.zenlabex.android.service.events.upnp;

import android.util.Log;

import com.zenlabex.android.utils.LogUtils;

public class DeviceRemovedEvent extends UpnpEvent {
	private static final String TAG = LogUtils
			.truncateTag("DeviceRemovedEvent");

	@Override
	public void handleEvent() {
		StringBuffer sb = new StringBuffer("Device removed:\n");
		appendDescription(sb);
		if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
			String message = "Received device removed event: " + sb;
		}
	}
}
