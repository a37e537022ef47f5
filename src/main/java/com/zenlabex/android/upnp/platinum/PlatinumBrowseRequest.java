/*
 * Holds a native browse request handle and the local address it arrived on. Native methods create
 * containers and items, add or release media objects, and set the total match count on that
 * request.
 */
package com.zenlabex.android.upnp.platinum;

public class PlatinumBrowseRequest
{
	private final long nativeObject;
	private final String localAddress;
	
	public PlatinumBrowseRequest(long object, String localAddress)
	{
		this.nativeObject = object;
		this.localAddress = localAddress;
	}
	
	public String getLocalAddress()
	{
		return localAddress;
	}
	
	public long getNativeObject()
	{
		return nativeObject;
	}

	
	public native MediaContainer createContainer();
	public native MediaItem createItem();
	public native void addMediaObject(MediaObject object);
	public native void setTotalMatches(int number);
	public native void releaseMediaObject(MediaObject object);
}
