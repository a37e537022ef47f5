/*
 * Abstract renderer request describing what to play: either a single track or a container with one
 * track inside it, set by one of the two setters and told apart by the container flag.
 */
package com.zenlabex.android.service.events.upnp;

public abstract class SetPlayURIRequest extends BundleEvent
{
	/**
	 * Clears the container flag but leaves any track uri, track metadata and index from an earlier
	 * setContainerTrack in the bundle.
	 */
	public void setTrack(String udn, int instance, String uri, String metaData)
	{
		super.setInstance(udn, instance);
		getBundle().putBoolean("upnp.media_renderer.container", false);
		getBundle().putString("upnp.media_renderer.uri", uri);
		getBundle().putString("upnp.media_renderer.metadata", metaData);
	}

	
	/**
	 * Puts the container in the uri and metadata keys that setTrack also uses, so getUri returns
	 * the container whenever isContainer is true.
	 */
	public void setContainerTrack(String udn, int instance, String containerUri, String containerMetadata, 
			String trackUri, String trackMetadata, int trackIndex)
	{
		super.setInstance(udn, instance);
		getBundle().putBoolean("upnp.media_renderer.container", true);
		getBundle().putString("upnp.media_renderer.uri", containerUri);
		getBundle().putString("upnp.media_renderer.metadata", containerMetadata);
		getBundle().putString("upnp.media_renderer.track_uri", trackUri);
		getBundle().putString("upnp.media_renderer.track_metadata", trackMetadata);
		getBundle().putInt("upnp.media_renderer.starting_index", trackIndex);
	}

	public String getMetadata() {
		return getBundle().getString("upnp.media_renderer.metadata");
	}

	/**
	 * Reads 0 after setTrack, which never stores an index.
	 */
	public int getStartingIndex() {
		return getBundle().getInt("upnp.media_renderer.starting_index");
	}

	public String getTrackMetadata() {
		return getBundle().getString("upnp.media_renderer.track_metadata");
	}

	public String getTrackUri() {
		return getBundle().getString("upnp.media_renderer.track_uri");
	}

	public String getUri() {
		return getBundle().getString("upnp.media_renderer.uri");
	}
	
	public boolean isContainer()
	{
		return getBundle().getBoolean("upnp.media_renderer.container");
	}
}
