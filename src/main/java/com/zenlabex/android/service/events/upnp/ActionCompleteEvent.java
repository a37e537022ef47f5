/*
 * Response that adds a player UDN and renderer instance after taking over the request's own
 * fields.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class ActionCompleteEvent extends Response
{
    @Override
    public void onComplete() {}

    /**
     * Uses the same player_udn and instance keys as MediaRendererEvent and BundleEvent.
     */
    public void setPlayerUdn(Request request, String playerUdn, int instance)
    {
        // Request setup runs first; the two puts below then add to the same bundle.
        super.initializeFromRequest(request);

        getBundle().putString("upnp.media_renderer.player_udn", playerUdn);
        getBundle().putInt("upnp.media_renderer.instance", instance);
    }
}
