/*
 * Pairs an action listener with the handle of a native action and exposes that action's arguments.
 * String reads and writes go to native code, and the int variants convert through decimal strings
 * on top of them.
 */
package com.zenlabex.android.upnp.platinum;

import com.zenlabex.android.upnp.ActionUtility;

public final class PlatinumActionWrapper implements ActionUtility.ActionWrapper
{
	public final ActionUtility.ActionListener listener;
	public final long nativeAction;
	
	public PlatinumActionWrapper(ActionUtility.ActionListener listener, long nativeAction)
	{
		this.listener = listener;
		this.nativeAction = nativeAction;
	}
	
	public ActionUtility.ActionListener getActionListener()
	{
		return listener;
	}
	
	public long getNativeAction()
	{
		return nativeAction;
	}
	@Override
	public native boolean hasInputParam(String param);
	@Override
	public native String getArgumentValue(String param);
	
	@Override
	public native void setArgumentValue(String param, String value);
	@Override
	public int getIntArgument(String param)
	{
		// Parses the native argument string as decimal. A missing or non-numeric value such as
		// "abc" makes parseInt throw, so the method returns 0, while "12" gives 12.
		String val = getArgumentValue(param);
		
		try {
			return Integer.parseInt(val);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	
	@Override
	public void setIntArgument(String param, int value)
	{
		setArgumentValue( param, Integer.toString(value) );
	}
	
	
}
