/*
 * Abstract event describing a player: setPlayerState takes the next id and stores the player UDN
 * and instance, setStateVariables attaches a string map, and the match methods compare the stored
 * UDN with a zone's id.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneKey;

import java.util.HashMap;

public abstract class MediaRendererEvent extends com.zenlabex.android.service.Event
{
    public void setPlayerState(String playerUdn, int instance)
    {
        super.initializeWithNextId();

        getBundle().putString("upnp.media_renderer.player_udn", playerUdn);
        getBundle().putInt("upnp.media_renderer.instance", instance);
    }
    
    public void setStateVariables(HashMap<String, String> stateVariables) 
    {
        getBundle().putSerializable("upnp.media_renderer.state_variables", stateVariables);
    }

    /**
     * False for an incomplete zone or one with no status key; otherwise the result of matchesUdn
     * on the status zoneId.
     */
    public boolean matchesZone(Zone zone) 
    {
        if (Zone.isComplete(zone)) 
        {
            ZoneKey zoneKey = zone.getStatus();
            if (zoneKey != null)
            {
                return matchesUdn(zoneKey.zoneId);
            }
        }
        return false;
    }

    /**
     * Calls equals on the stored UDN, so setPlayerState must have stored one first.
     */
    public boolean matchesUdn(String udn)
    {
        return getPlayerUdn().equals(udn);
    }

    public String getPlayerUdn()
    {
        return getBundle().getString("upnp.media_renderer.player_udn");
    }
    
    /**
     * Anything other than a HashMap under the key, including no value at all, gives null.
     */
    public HashMap<String, String> getStateVariables()
    {
        Object o = getBundle().getSerializable("upnp.media_renderer.state_variables");
        
        if (o instanceof HashMap<?,?>)
            return (HashMap<String,String>)o;
        else
            return null;
    }
}
