/*
 * Base event for a UPnP device: its bundle holds host, friendly name, UDN, type and model, plus a
 * nested bundle of service variables created on first access. Static matchers decide whether an
 * event belongs to a given zone and carries any wanted variable. Zone strings are stored under
 * keys composed with the zone UDN, and appendDescription renders everything as text for toString
 * and the device events.
 */
package com.zenlabex.android.service.events.upnp;

import android.os.Bundle;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.zones.Zone;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class UpnpEvent extends Event
{	
    /**
     * Checks run in order: an incomplete zone, a non-UPnP event, or a UDN differing from the zone
     * status id each reject; then null keys accept, and otherwise one present key accepts while an
     * empty set rejects. A null zone skips both zone checks.
     */
    public static boolean matchesKeys(Event event, Zone zone, Set<String> keys)
    {
        if (zone != null && !Zone.isComplete(zone)) {
            return false;
        }

        if (!(event instanceof UpnpEvent))
        {
            return false;
        }
        UpnpEvent upnpEvent = (UpnpEvent)event;

        // getUdn is dereferenced here, so the event must carry a UDN whenever a zone is given.
        if (zone != null && ! upnpEvent.getUdn().equals(zone.getStatus().zoneId)) {
            return false;
        }

        if (keys != null)
        {
            // Only if there's a state variable with a specified key, we'll deliver the event to the client.
            Bundle b = upnpEvent.getServiceVariables();

            Iterator<String> iter = keys.iterator();
            while (iter.hasNext())
            {
                String matchKey = iter.next();
                if (b.containsKey(matchKey))
                {
                    return true;
                }
            }

            return false;
        }
        else
        {
            return true;
        }
    }

	/**
	 * Example: matchesAnyKey(e, null) passes an empty array, giving an empty set that never
	 * matches; only a null array turns key filtering off.
	 */
	public static boolean matchesAnyKey(Event event, Zone zone, String ... keys)
	{
		Set<String> keySet = null;
		if (keys != null)
		{
			keySet = new HashSet<String>();
			for (String key : keys)
			{
				keySet.add(key);
			}
		}
		return matchesKeys(event, zone, keySet);
	}

	/**
	 * Key is built by Zone.composeKey from zone UDN and key, matching what putZoneString stored.
	 */
	public String getZoneString(String zoneUdn, String key)
	{
		String adornedKey = Zone.composeKey(zoneUdn, key);
		return getServiceVariables().getString(adornedKey);
	}

	public void putZoneString(String zoneUdn, String key, String value)
	{
		String adornedKey = Zone.composeKey(zoneUdn, key);
		getServiceVariables().putString(adornedKey, value);
	}

	/**
	 * Takes the next event id first, then stores the five device fields.
	 */
	public void setDeviceInfo(String host, String friendlyName, String udn, String type,
			String model) {
		super.initializeWithNextId();

		getBundle().putString("upnp.device.host", host);
		getBundle().putString("upnp.device.friendly_name", friendlyName);
		getBundle().putString("upnp.device.udn", udn);
		getBundle().putString("upnp.device.type", type);
		getBundle().putString("upnp.device.model", model);
	}
	
    /**
     * Property lines appear only when service variables are non-empty; calling this also creates
     * the nested bundle if missing.
     */
    protected void appendDescription(StringBuffer sb) {
        sb.append("Host = ").append(getHost());
        sb.append("\nName = ").append(getFriendlyName());
        sb.append("\nUDN = ").append(getUdn());
        sb.append("\nType = ").append(getType());
        sb.append("\nModel = ").append(getModel());
        Bundle b = getServiceVariables();
        if (b != null && !b.isEmpty()) {
            sb.append("\nProperties:");
            Set<String> keys = b.keySet();
            for (String key : keys) {
                sb.append("\n    "); 
                sb.append(key);
                sb.append("="); 
                sb.append(b.get(key)); 
    }
}
    }
    
    /**
     * Clears and refills the existing nested bundle instead of swapping it, so a reference already
     * taken from getServiceVariables sees the new values.
     */
    public void replaceServiceVariables(Bundle newVars)
    {
        // Replace the serviceVariables Bundle with the passed in Bundle.
        Bundle b = getServiceVariables();
        b.clear();
        b.putAll(newVars);
    }
    
	public String getModel() {
		return getBundle().getString("upnp.device.model");
	}

	public String getType() {
		return getBundle().getString("upnp.device.type");
	}

	public String getHost() {
		return getBundle().getString("upnp.device.host");
	}

	public String getFriendlyName() {
		return getBundle().getString("upnp.device.friendly_name");
	}

	/**
	 * Creates and stores an empty bundle on first access, so this never returns null and reading
	 * it adds the key.
	 */
	public Bundle getServiceVariables() {
		Bundle serviceVariables = getBundle().getBundle("param.service_variables");
		if (serviceVariables == null) {
			serviceVariables = new Bundle();
			getBundle().putBundle("param.service_variables", serviceVariables);
		}
		return serviceVariables;
	}

	public String getUdn() {
		return getBundle().getString("upnp.device.udn");
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		appendDescription(sb);
		return sb.toString();
	}
}
