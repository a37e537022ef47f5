/*
 * Zone request for a subscription. setSubscription stores the zone UDN through setUdn, which takes
 * a new request ID, then stores the object ID and the subscription type's enum name.
 */
package com.zenlabex.android.service.notify;

import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.upnp.subscriptions.Subscription;

public abstract class SubscriptionRequest extends ZoneRequest {
    public void setSubscription(String zoneUdn, String objectId, Subscription.SubscriptionType objectType) {
        super.setUdn(zoneUdn);

        getBundle().putString("object.id", objectId);
        getBundle().putString("object.type", objectType.name());
    }

    public String getObjectId() {
        return getBundle().getString("object.id");
    }
}
