/*
 * Base wrapper holding an immutable native handle that subclasses pass up from their constructors.
 * Its native setters write shared descriptive fields such as ids, class, title and creator into
 * that native object.
 */
package com.zenlabex.android.upnp.platinum;

public class MediaObject 
{
	private final long nativeObject;
	public MediaObject(long nativeObject){
		this.nativeObject = nativeObject;
	}
	
	public long getNativeObject()
	{
		return nativeObject;
	}
	
	public native void setObjectClass(String class1);
	public native void setObjectId(String id);
	public native void setParentId(String id);
	public native void setArtist(String artist);
	public native void setCreator(String creator);
	public native void setIconUri(String iconUri);
	public native void setTitle(String title);	
}
