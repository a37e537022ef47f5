/*
 * Hands a block of event text, stored in the request bundle by setEvents, to
 * SubscriptionQueue.dispatchEvents for that device, then replies to the caller.
 */
package com.zenlabex.android.upnp.requests.notifications;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;

public class CLParseEventsRequest extends ZoneRequest {

    @Override
    public void process(ServiceHelper helper, Messenger messengerEvent) {
        String events = getBundle().getString("param.events");
        SubscriptionQueue.dispatchEvents(getUdn(), events, helper);

        Response response = new Response();
        response.initializeFromRequest(this);
        helper.sendResponse(response, messengerEvent);
    }

    /**
     * Sets both the target device and the event text; process reads the text back under the same
     * bundle key.
     */
    public void setEvents(String id, String events) {
        setUdn(id);
        getBundle().putString("param.events", events);
    }
}
