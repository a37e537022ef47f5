/*
 * Uses the description format of UpnpEvent.appendDescription, headed by "Device updated:" with no
 * newline, so the host line follows on the same line.
 */
package com.zenlabex.android.service.events.upnp;

import android.util.Log;

import com.zenlabex.android.utils.LogUtils;

/**
 * Device-updated notification; handleEvent builds a description and checks verbose logging.
 */
public class DeviceUpdatedEvent extends UpnpEvent {
	/**
	 * Tag goes through LogUtils.truncateTag before isLoggable sees it.
	 */
	private static final String TAG = LogUtils
			.truncateTag("DeviceUpdatedEvent");

	@Override
	public void handleEvent() {
		StringBuffer sb = new StringBuffer("Device updated:");
		appendDescription(sb);
		if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
			String message = "Received device updated event: " + sb;
		}
	}
}
