/*
 * Event holding one connected flag under "state.connected"; setConnected first takes the next
 * event id, isConnected gives false when the flag is absent, and handleEvent does nothing.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Event;

public class ConnectionState extends Event {

    public final void setConnected(boolean connected) {
        super.initializeWithNextId();
        getBundle().putBoolean("state.connected", connected);
    }

    public boolean isConnected() {
        return getBundle().getBoolean("state.connected");
    }
    
    @Override
    public void handleEvent() {
    }

}
