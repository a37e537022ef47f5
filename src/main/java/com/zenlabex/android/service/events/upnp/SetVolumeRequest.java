/*
 * Abstract renderer request carrying a volume level, a mute flag, or both; each setter also stores
 * UDN and instance.
 */
package com.zenlabex.android.service.events.upnp;

public abstract class SetVolumeRequest extends BundleEvent
{
	public void setVolume(String udn, int instance, int volume)
	{
		super.setInstance(udn, instance);
		getBundle().putInt("upnp.media_renderer.volume", volume);
	}

	public void setMuting(String udn, int instance, boolean muting)
	{
		super.setInstance(udn, instance);
		getBundle().putBoolean("upnp.media_renderer.muting", muting);
	}

	public boolean isMuting()
	{
		return getBundle().getBoolean("upnp.media_renderer.muting");
	}
	
	public int getVolume()
	{
		return getBundle().getInt("upnp.media_renderer.volume");
	}
	
	/**
	 * Tells a mute request apart from a volume-only one, since isMuting reads false when never
	 * set.
	 */
	public boolean hasMuting()
	{
		return getBundle().containsKey("upnp.media_renderer.muting");
	}    
}
