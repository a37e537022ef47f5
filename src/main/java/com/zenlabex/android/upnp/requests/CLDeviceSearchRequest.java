/*
 * Asks the helper, which must be a NuvoServiceHelper, to refresh all devices. It then sends a
 * plain Response built from this request to the reply messenger.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.upnp.NuvoServiceHelper;

public class CLDeviceSearchRequest extends Request {
    @Override
    public void process(ServiceHelper helper, Messenger replyTo) {
        NuvoServiceHelper nuvoHelper = (NuvoServiceHelper)helper;
        nuvoHelper.refreshAllDevices();
        Response response = new Response();
        response.initializeFromRequest(this);
        helper.sendEvent(response, replyTo);
    }
}
