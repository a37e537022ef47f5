/*
 * Abstract renderer request storing a seek unit, as its ordinal, and a target position.
 */
package com.zenlabex.android.service.events.upnp;

public abstract class SeekRequest extends BundleEvent
{
	public enum SeekUnit
	{
		REL_TIME,
		TRACK_NR
	}
	
	public void setSeekTarget(String udn, int instance, SeekUnit seekMode, int position)
	{
		super.setInstance(udn, instance);
		getBundle().putInt("upnp.media_renderer.seek_mode", seekMode.ordinal());
		getBundle().putInt("upnp.media_renderer.position", position);
	}
	
	public int getPosition()
	{
		return getBundle().getInt("upnp.media_renderer.position");
	}

	public SeekUnit getSeekMode()
	{
        // An unset key or an ordinal past the last constant falls back to REL_TIME; for example a
        // stored 5 becomes 0.
        int seekModeOrdinal = getBundle().getInt("upnp.media_renderer.seek_mode", 0);
        if (seekModeOrdinal >= SeekUnit.values().length)
        {
            seekModeOrdinal = 0;
        }
		return SeekUnit.values()[seekModeOrdinal];
	}
}
