/*
 * Abstract zone request adding a renderer instance number beside the UDN; getName returns the UDN,
 * and an unset instance reads as 0.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.request.ZoneRequest;

public abstract class BundleEvent extends ZoneRequest
{
	public void setInstance(String udn, int instance)
	{
		super.setUdn(udn);
		getBundle().putInt("upnp.media_renderer.instance", instance);
	}
	
	public int getInstance()
	{
		return getBundle().getInt("upnp.media_renderer.instance");
	}

	public String getName()
	{
		return getUdn();
	}

}
