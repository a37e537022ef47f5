/*
 * Zone key attached as a zone's config, built from a UPnP event, another instance, or a path.
 */
package com.zenlabex.android.zones;

import com.zenlabex.android.service.events.upnp.UpnpEvent;

public class ZoneDevice extends ZoneKey {
	ZoneDevice(UpnpEvent event) {
		super(event);
	}

	ZoneDevice(ZoneDevice zoneConfig) {
		super(zoneConfig);
	}

	public ZoneDevice(String path) {
		super(path);
	}
}
