/*
 * Defines keys for three AVTransport service variables: current track URI, transport URI and
 * matching transport URIs. Each key is composed from the service id and the variable name. The
 * state field starts at 0 when built from an event or a path, and is copied from the source
 * instance.
 */
package com.zenlabex.android.zones;

import com.zenlabex.android.service.events.upnp.UpnpEvent;

public class AvTransportService extends ZoneKey {
	public final static String CURRENT_TRACK_URI = Zone.composeKey(
			"urn:upnp-org:serviceId:AVTransport", "CurrentTrackURI");
	public final static String AV_TRANSPORT_URI = Zone.composeKey(
			"urn:upnp-org:serviceId:AVTransport", "AVTransportURI");
	public final static String MATCHING_AV_TRANSPORT_URIS = Zone.composeKey(
			"urn:upnp-org:serviceId:AVTransport", "X_NUVO_MatchingAVTransportURIs");
	public final int state;
	
	AvTransportService(UpnpEvent event) {
		super(event);
		state = 0;
	}

	AvTransportService(AvTransportService sourceService) {
		super(sourceService);
		state = sourceService.state;
	}
	
	public AvTransportService(String path) {
		super(path);
		state = 0;
	}
}
