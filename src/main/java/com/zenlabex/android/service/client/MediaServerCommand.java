/*
 * Carries a media-server on/off flag from client to service: the client stores the flag, and on
 * the service side process applies it to the NuvoService and sends a Response built from this
 * request back to the sender.
 */
package com.zenlabex.android.service.client;

import android.os.Messenger;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.upnp.NuvoService;

public class MediaServerCommand extends Request {
    @Override
    public void process(ServiceHelper helper, Messenger source) {
        NuvoService service = (NuvoService) helper.getService();
        service.enableMediaServer(isMediaServerEnabled());
        Response response = new Response();
        response.initializeFromRequest(this);
        helper.sendResponse(response, source);
    }

    public void setMediaServerEnabled(boolean value) {
        // Runs before the flag is stored, so the request carries the identity that process later
        // copies into the Response.
        super.initializeWithNextId();
        getBundle().putBoolean("param.mediaServer.enable", value);
    }
    public boolean isMediaServerEnabled() {
        // A flag that was never set reads as false.
        return getBundle().getBoolean("param.mediaServer.enable", false);
    }
}
