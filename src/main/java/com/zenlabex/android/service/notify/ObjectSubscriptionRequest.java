/*
 * Abstract subscription request that adds nothing to SubscriptionRequest.
 */
package com.zenlabex.android.service.notify;

public abstract class ObjectSubscriptionRequest extends SubscriptionRequest {

}
