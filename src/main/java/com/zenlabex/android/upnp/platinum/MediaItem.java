/*
 * Media item over a native object handle, with native setters for track metadata, an enabled flag,
 * and the resource URI with its protocol string and size.
 */
package com.zenlabex.android.upnp.platinum;

public class MediaItem extends MediaObject
{
	public MediaItem(long nativeObject){
		super(nativeObject);
	}
	
	public native void setTrackNumber(int trackNumber);
	public native void setAlbum(String album);
	public native void setComposer(String composer);
	public native void setYear(int year);
	public native void setEnabled(boolean enabled);
	
	
	public native void setResource(String uri, String protocol, int size);
}
