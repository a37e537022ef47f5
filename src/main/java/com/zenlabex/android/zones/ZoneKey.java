/*
 * Immutable holder of a zone id, taken from an event's UDN, another key or a string.
 */
package com.zenlabex.android.zones;

import com.zenlabex.android.service.events.upnp.UpnpEvent;

public class ZoneKey 
{
	public final String zoneId;

	ZoneKey( final UpnpEvent event )
	{
		this.zoneId = event.getUdn();
	}
	
	ZoneKey( final ZoneKey key )
	{
		this.zoneId = key.zoneId;
	}
	
	ZoneKey( final String id )
	{
		this.zoneId = id;
	}
	
}
