/*
 * Abstract renderer request that stores a PlaybackOrder as its constant name and turns it back
 * with PlaybackOrder.fromName.
 */
package com.zenlabex.android.service.events.upnp;

public abstract class SetPlayModeRequest extends BundleEvent
{
	public void setPlayingMode(String udn, int instance, PlaybackOrder playingMode)
	{
		super.setInstance(udn, instance);
		getBundle().putString("upnp.media_renderer.playingMode", playingMode.name());
	}
	
	public PlaybackOrder getPlayingMode()
	{
		String s = getBundle().getString("upnp.media_renderer.playingMode");
		return PlaybackOrder.fromName(s);
	}
}
