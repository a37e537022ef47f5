/*
 * Media container over a native handle, adding a native child-count setter.
 */
package com.zenlabex.android.upnp.platinum;

public class MediaContainer extends MediaObject
{   
	public MediaContainer(long nativeObject){
		super(nativeObject);
	}
	
	public native void setChildrenCount(int childrenCount);
}
