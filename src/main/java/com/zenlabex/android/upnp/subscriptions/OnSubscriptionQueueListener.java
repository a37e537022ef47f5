/*
 * Receives one success or error result from a SubscriptionQueue, which then drops the listener.
 */
package com.zenlabex.android.upnp.subscriptions;

public interface OnSubscriptionQueueListener {
    public void onSuccess(String objectId);
    public void onError(String udn, int code, String reason);
}
