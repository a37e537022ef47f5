/*
 * Transport states with a lookup by name; fromName ignores case, so "playing" gives PLAYING, and
 * unmatched or null text gives UNKNOWN.
 */
package com.zenlabex.android.service.events.upnp;

public enum PlaybackState
{
	STOPPED,
	PLAYING,
	TRANSITIONING,
	PAUSED_PLAYBACK,
	PAUSED_RECORDING,
	RECORDING,
	NO_MEDIA_PRESENT,
    UNKNOWN;

	// Convert from a String to the enum.
	public static PlaybackState fromName(String value)
	{
        PlaybackState [] values = PlaybackState.values();
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].name().equalsIgnoreCase(value))
			{
				return values[i];
			}
		}
		return UNKNOWN;
	}
}
