package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Event;

/**
 * Carries no fields of its own; handleEvent adds nothing.
 */
public class GatewaysClearedEvent extends Event {
	
	@Override
	public void handleEvent()
	{
	}
	
}
