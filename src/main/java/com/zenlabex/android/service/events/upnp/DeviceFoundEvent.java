/*
 * Event for an added device: handleEvent builds a text description, then checks verbose logging
 * under a tag truncated from "DeviceAddedEvent".
 */
package com.zenlabex.android.service.events.upnp;

import android.util.Log;

import com.zenlabex.android.utils.LogUtils;

public class DeviceFoundEvent extends UpnpEvent {
	private static final String TAG = LogUtils.truncateTag("DeviceAddedEvent");
	
	@Override
	public void handleEvent()
	{
		StringBuffer sb = new StringBuffer("Device added:");
		appendDescription(sb);
		if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
			String message = "Received device added event: " + sb;
		}
	}
}
