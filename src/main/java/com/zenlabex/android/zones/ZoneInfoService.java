/*
 * Defines keys for six ZoneService variables: title, icon, power state, update state, audio input
 * and model. Each key is composed from the ZoneService id and the variable name. ZoneManager
 * attaches an instance built from the found event as a zone's update status.
 */
package com.zenlabex.android.zones;

import com.zenlabex.android.service.events.upnp.UpnpEvent;

public class ZoneInfoService extends ZoneKey {
	public final static String TITLE = Zone.composeKey(
			"urn:upnp-org:serviceId:ZoneService", "Title");
	public final static String ICON = Zone.composeKey(
			"urn:upnp-org:serviceId:ZoneService", "Icon");
	public final static String POWER_STATE = Zone.composeKey(
			"urn:upnp-org:serviceId:ZoneService", "PowerState");
	public final static String UPDATE_STATE = Zone.composeKey(
			"urn:upnp-org:serviceId:ZoneService", "UpdateState");
	public final static String AUDIO_INPUT = Zone.composeKey(
			"urn:upnp-org:serviceId:ZoneService", "AudioInput");
	public final static String MODEL = Zone.composeKey(
			"urn:upnp-org:serviceId:ZoneService", "Model");

	ZoneInfoService(UpnpEvent event) {
		super(event);
	}

	ZoneInfoService(ZoneInfoService zoneInfoService) {
		super(zoneInfoService);
	}
	
	public ZoneInfoService(String path) {
		super(path);
	}
}
