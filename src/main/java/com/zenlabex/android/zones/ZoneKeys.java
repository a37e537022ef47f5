package com.zenlabex.android.zones;

/**
 * Composed key names of the player state variables, as a zone's properties and the bundle given to
 * ZoneManager.ZoneChangeListener.onZoneChanged hold them: service id and variable name joined by
 * Zone.composeKey, like the keys of AvTransportService and ZoneInfoService.
 */
public class ZoneKeys {
	public final static String IS_MUTED = Zone.composeKey(
			"urn:upnp-org:serviceId:RenderingControl", "Mute");
	public final static String VOLUME_LEVEL = Zone.composeKey(
			"urn:upnp-org:serviceId:RenderingControl", "Volume");
	public final static String DIDL_METADATA = Zone.composeKey(
			"urn:upnp-org:serviceId:AVTransport", "X_NUVO_Info");
	public final static String CURRENT_TRACK_NUMBER = Zone.composeKey(
			"urn:upnp-org:serviceId:AVTransport", "CurrentTrack");
}
