package com.zenlabex.android.upnp;

import android.os.Bundle;

import com.zenlabex.android.zones.Zone;

import java.util.HashMap;

public class DeviceData
{
    private EventInfo            eventInfo  = new EventInfo();
    
    /**
     * getBundle hands out this same instance, so callers see and can change live state.
     */
    private Bundle               bundle     = new Bundle();
    

    public DeviceData()
    {
    }

    public EventInfo getEventInfo()
    {
        return eventInfo;
    }
    
    /**
     * Keys are built with Zone.composeKey, so the keys given to setAll must be encoded the same
     * way.
     */
    public String getStateVariable(String serviceName, String variableName)
    {
        String key = Zone.composeKey(serviceName, variableName);
        return getBundle().getString(key);
    }
    
    public void putStateVariable(String serviceName, String variableName, String newValue)
    {
        String key = Zone.composeKey(serviceName, variableName);
        getBundle().putString(key, newValue);
    }

    /**
     * Set all values, replacing the previous ones.
     * @param values collected from all the events. 
     * Event source/variable name should be encoded as key. Value is value of a variable.
     */
    public void setAll(HashMap<String, String> values)
    {      
        // Cleared first, so keys missing from values are dropped. A null map leaves the bundle
        // empty.
        bundle.clear();

        if (values != null)
        {
            for (String key : values.keySet())
            {
                String value = values.get(key);
                bundle.putString(key, value);
            }
        }
    }
    
    public Bundle getBundle()
    {
        return bundle;
    }
}
