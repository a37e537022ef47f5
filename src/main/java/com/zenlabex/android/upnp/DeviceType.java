/*
 * Classifies discovered devices by their UPnP device type URN. Each constant keeps a set of URNs,
 * and matches is true when the given type equals one of them. The gateway constant also requires a
 * specific model name, and DEVICE_ALL accepts whatever the zone or gateway constants accept.
 */
package com.zenlabex.android.upnp;

import java.util.HashSet;

/**
 * Types of devices
 * 
 */
public enum DeviceType
{
    DEVICE_ZONE(true, false, "urn:schemas-nuvotechnologies-com:device:Zone:1"),
    DEVICE_GATEWAY(false, true, "urn:schemas-nuvotechnologies-com:device:GatewayDevice:1")
    {
        @Override
        public boolean matches(String deviceType, String modelName)
        {
            // For a gateway, both the URN and the exact model name "NuVo GW100" must match. Any
            // other model name is rejected.
            boolean res = super.matches(deviceType, modelName);
            if (res)
            {
                res = "NuVo GW100".equals(modelName);
            }
            return res;
        }
    },
    DEVICE_ALL(true, true, "urn:schemas-nuvotechnologies-com:device:Zone:1",
            "urn:schemas-nuvotechnologies-com:device:GatewayDevice:1")
    {
        @Override
        public boolean matches(String deviceType, String modelName)
        {
            // This delegates to the other two constants rather than to its own URN set, so the
            // gateway model check still applies.
            return DeviceType.DEVICE_ZONE.matches(deviceType, modelName)
                    || DeviceType.DEVICE_GATEWAY.matches(deviceType, modelName);
        }
    };

    /**
     * This is public and mutable, and it holds each constructor URN once.
     */
    public final HashSet<String> urns = new HashSet<String>();

    private DeviceType(boolean zones, boolean gateways, String... urns)
    {
        for (int i = 0; i < urns.length; ++i)
        {
            this.urns.add(urns[i]);
        }
    }

    /**
     * Returns true as soon as one URN equals deviceType. A null deviceType never matches.
     */
    public boolean matches(String deviceType, String modelName)
    {
        boolean res = false;
        for (String str : urns)
        {
            res = str.equals(deviceType);
            if (res)
            {
                break;
            }
        }
        return res;
    }
}
