package com.zenlabex.android.upnp.requests.notifications;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.notify.ObjectSubscriptionRequest;
import com.zenlabex.android.upnp.NuvoServiceHelper;

/**
 * Unsubscribe request for one object on one device; the reply is left to the helper's
 * sendSubscriptionRequest.
 */
public class CLNotificationUnsubscribe extends ObjectSubscriptionRequest {

    @Override
    public void process(ServiceHelper helper, Messenger messengerEvent) {
        ((NuvoServiceHelper)helper).sendSubscriptionRequest(getUdn(), getObjectId(),
                messengerEvent, this);
    }
}
