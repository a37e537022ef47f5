package com.zenlabex.android.upnp.platinum;

import com.zenlabex.android.upnp.NuvoService;

/**
 * A device reported by the native control point, built from the strings of its callbacks in the
 * order they are passed. The getter names of DeviceWrapper do not say what they return:
 * getSerialNumber gives the UDN (the key of devicesByUdn), getFriendlyName the device type,
 * getRoomName the friendly name, getIpAddress the model name, getModelName the host and getUdn the
 * manufacturer; the device cache stores them under those meanings.
 */
public class PlatinumDeviceWrapper implements NuvoService.DeviceWrapper
{
	private final String udn;
	private final String deviceType;
	private final String friendlyName;
	private final String modelName;
	private final String host;
	private final String manufacturer;

	public PlatinumDeviceWrapper(String udn, String deviceType, String friendlyName, String modelName,
			String host, String manufacturer)
	{
		this.udn = udn;
		this.deviceType = deviceType;
		this.friendlyName = friendlyName;
		this.modelName = modelName;
		this.host = host;
		this.manufacturer = manufacturer;
	}

	@Override
	public String getSerialNumber()
	{
		return udn;
	}

	@Override
	public String getFriendlyName()
	{
		return deviceType;
	}

	@Override
	public String getRoomName()
	{
		return friendlyName;
	}

	@Override
	public String getIpAddress()
	{
		return modelName;
	}

	@Override
	public String getModelName()
	{
		return host;
	}

	@Override
	public String getUdn()
	{
		return manufacturer;
	}

	/**
	 * True for a device the control point reported; a device rebuilt from the cache overrides this
	 * with false, so it is neither subscribed to nor counted as ready.
	 */
	@Override
	public boolean isGateway()
	{
		return true;
	}
}
