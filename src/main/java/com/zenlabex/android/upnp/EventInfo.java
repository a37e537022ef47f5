/*
 * Collects UPnP state variables parsed from LastChange XML into one map, records which of
 * AVTransport and RenderingControl supplied them, and remembers the instance id. merge folds one
 * EventInfo into another. dispatchEvents then sends one event per service seen, and each event
 * carries the whole shared map. Nothing is sent until an instance id is known.
 */
package com.zenlabex.android.upnp;

import android.os.Messenger;
import android.util.Log;
import android.text.TextUtils;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.AvTransportEvent;
import com.zenlabex.android.service.events.upnp.RenderingControlEvent;
import com.zenlabex.android.service.events.upnp.MediaRendererEvent;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.xml.XmlNode;
import com.zenlabex.android.xml.XmlParseException;
import com.zenlabex.android.xml.XmlParser;

import java.util.HashMap;

public class EventInfo
{
    private static final String LOG_TAG      = LogUtils.tagFor(EventInfo.class);
    
    // service and source inferred by values key
    private HashMap<String, String> values           = new HashMap<String, String>();
    
    /**
     * These two flags are only ever set to true, never cleared, and they select which events
     * dispatchEvents builds.
     */
    private boolean hasRenderingControl = false;
    
    private boolean hasAvTransport      = false;
    
    /**
     * This stays null until a LastChange with an InstanceID is parsed or merged in, and
     * dispatchEvents returns early while it is null.
     */
    private Integer                 instanceId       = null;

    private boolean isEmptyOrMaster(String channel)
    {
        return TextUtils.isEmpty(channel) || "Master".equals(channel);
    }

    public HashMap<String, String> getValues()
    {
        return values;
    }

    public void setInstanceId(int instanceId)
    {
        this.instanceId = instanceId;
    }
    
    /**
     * Both events get the same values map, so each carries the variables from both services. A
     * null client falls back to the registered client, and if that is also null, nothing is sent.
     */
    public void dispatchEvents(ServiceHelper serviceHelper, Messenger client, String devId)
    {
        if (null == instanceId) return;
        
        if (hasRenderingControl)
        {
            MediaRendererEvent event = new RenderingControlEvent();
            event.setPlayerState(devId, instanceId);
            event.setStateVariables(values);
            
            if (null == client) client = serviceHelper.getRegisteredClient();
            
            if (null != client) serviceHelper.sendEvent(event, client);
            
        }

        if (hasAvTransport)
        {
            MediaRendererEvent event = new AvTransportEvent();
            event.setPlayerState(devId, instanceId);
            event.setStateVariables(values);
            
            if (null == client) client = serviceHelper.getRegisteredClient();
            
            if (null != client) serviceHelper.sendEvent(event, client);
           
        }
    }

    /**
     * The flags are ORed only inside the loop, so a newInfo with an empty map passes on its
     * instance id but not its flags. For keys that repeat, the value from newInfo overwrites the
     * existing one.
     */
    public void merge(EventInfo newInfo)
    {
        if (newInfo == null)
        {
            return;
        }
        if (newInfo.instanceId != null)
        {
            instanceId = newInfo.instanceId;
        }

        for (String key : newInfo.values.keySet())
        {
            hasAvTransport |= newInfo.hasAvTransport;
            hasRenderingControl |= newInfo.hasRenderingControl;
            values.put(key, newInfo.values.get(key));
        }
    }

    /**
     * Parse LastChange XML and get state variables and their values.
     */
    public void parseLastChange(String xml, String serviceId)
    {
        try
        {
            XmlNode root = XmlParser.parse(xml);
            // The parser must return a non-null root here.
            if ("Event".equals(root.getName()))
            {
                XmlNode instanceId = root.getChildByName("InstanceID");
                if (instanceId != null)
                {
                    setInstanceId(instanceId.getIntAttribute("val"));
                    for (int i = 0; i < instanceId.getChildCount(); ++i)
                    {
                        XmlNode stateVariable = instanceId.getChild(i);
                        if (stateVariable != null)
                        {
                            String newValue = stateVariable.getAttribute("val");
                            if (newValue != null)
                            {
                                String channel = stateVariable.getAttribute("channel");
                                // Only variables with no channel or the "Master" channel are kept.
                                // For example, Volume with channel "LF" is skipped.
                                if (TextUtils.isEmpty(channel) || isEmptyOrMaster(channel))
                                {
                                    values.put(stateVariable.getName(), newValue);
                                    // Variables from any other service id are stored but set no
                                    // flag, so they are sent only if a flagged service is also
                                    // present.
                                    if (TextUtils.equals("urn:upnp-org:serviceId:AVTransport", serviceId))
                                    {
                                        hasAvTransport |= true;
                                    }
                                    else if (TextUtils.equals("urn:upnp-org:serviceId:RenderingControl", serviceId))
                                    {
                                        hasRenderingControl |= true;
                                    }
                                } 
                            }
                        }
                    }
                }
            }
        }
        catch (XmlParseException ex)
        {
            // The failure is logged as a warning and is not rethrown to the caller.
            String message = "Could not parse LastChange=" + xml;
            Log.w(LOG_TAG, message, ex);
        }
    }

}
