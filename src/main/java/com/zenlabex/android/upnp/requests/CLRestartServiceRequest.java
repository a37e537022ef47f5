/*
 * Restarts the NuvoService connection, then replies to the messenger with a Response initialized
 * from this request; helper must be a NuvoServiceHelper for the cast to succeed.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.upnp.NuvoServiceHelper;

public class CLRestartServiceRequest extends Request {

    @Override
    public void process(ServiceHelper helper, Messenger messenger) {
        ((NuvoServiceHelper) helper).getNuvoService().restartConnection();

        Response response = new Response();
        response.initializeFromRequest(this);
        helper.sendResponse(response, messenger);
    }

}
