/*
 * Represents one subscribed object, of rows or item type, on a SubscriptionQueue, which supplies
 * its udn and queue id for description. Concrete subclasses perform the unsubscribe call.
 * SubscriptionQueue.unsubscribe checks that the queue owns the subscription, that the subscribed
 * flag is set and that the queue is connected before delegating to it.
 */
package com.zenlabex.android.upnp.subscriptions;

import android.os.Messenger;
import android.util.Log;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.utils.LogUtils;

public abstract class Subscription {

    public enum SubscriptionType {
      Rows("rows"),
      Item("item");
      /**
       * Lowercase string form of the type, returned by getValue.
       */
      private String value;
      SubscriptionType(String value) {
          this.value = value;
      }
      public String getValue() { return this.value; }
    };

    private SubscriptionQueue queue;
    private SubscriptionType type;      // type of subscription - rows or item
    private String objectId;
    /**
     * Starts false. Only setSubscribed changes it, and SubscriptionQueue.unsubscribe refuses to
     * proceed while it is false.
     */
    private boolean subscribed;

    public Subscription(SubscriptionQueue queue, String objectId, SubscriptionType subType) {
        this.queue = queue;
        this.objectId = objectId;
        this.type = subType;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Called by SubscriptionQueue.unsubscribe only after its checks pass; failures there never
     * reach this method.
     */
    public abstract void unsubscribe(ServiceHelper helper, Messenger replyTo, Request request);
    

    /**
     * Builds "Success <action>: <describe()>" or "Failure ...", checking the given tag at VERBOSE
     * level for both outcomes.
     */
    public void logResult(String tag, boolean success, String action) {
        StringBuffer sb = new StringBuffer();
        String msg = "Failure ";
        if (success) {
            msg = "Success ";
        }
        msg += action + ": " + this.describe();
        if (success) {
            if (LogUtils.isLoggable(tag, Log.VERBOSE)) {
                sb.append(msg);
            }
        } else {
            if (LogUtils.isLoggable(tag, Log.VERBOSE)) {
                sb.append(msg);
            }
        }
        if (sb.length() > 0) {
            sb.toString();
        }
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public SubscriptionType getType() {
        return type;
    }

    public SubscriptionQueue getQueue() {
        return queue;
	   }

    /**
     * Reads udn and queueId from the owning queue, so a null queue throws NullPointerException
     * here.
     */
    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("queueId=").append(getQueue().getQueueId()).append(", udn=").append(getQueue().getUdn()).append(", objectId=").append(getObjectId());
        return sb.toString();
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
