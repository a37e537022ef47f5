package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.utils.BoolParser;

/**
 * Event class dedicated to providing easy access to
 * RenderingControl UPnP service events (volume and mute)
 * using convenient typified getters.
 */

public class RenderingControlEvent extends MediaRendererEvent {
    public RenderingControlEvent() {
    }

    @Override
    public void handleEvent() {
    }

    //
    // Readers
    //

    public int getVolume() {
        // Throws NumberFormatException if Volume is absent or not numeric; hasVolume checks only
        // that the key exists, not that it parses.
        return Integer.parseInt(getStateVariables().get("Volume"));
    }

    public boolean hasMute() {
        return getStateVariables().containsKey("Mute");
    }
    public boolean hasVolume() {
        return getStateVariables().containsKey("Volume");
    }

    public boolean isMuted() {
        return BoolParser.parseBoolean(getStateVariables().get("Mute"));
    }

}
