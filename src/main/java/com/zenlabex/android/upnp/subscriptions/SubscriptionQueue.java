/*
 * Tracks the subscriptions held against one device udn, keyed by the pair (udn, objectId), with
 * the connection state of the queue they share. A queue counts as connected only while it has a
 * queue id and is not marked disconnected. setConnection updates both and clears the pending flag.
 * Listeners are one-shot: notifySuccess or notifyError calls each registered listener once and
 * forgets it. The static dispatchEvents turns a JSON array of events into ContentEventRequests for
 * the registered client.
 */
package com.zenlabex.android.upnp.subscriptions;

import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.notify.ContentEventRequest;
import com.zenlabex.android.utils.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SubscriptionQueue {

    private static final String TAG = LogUtils.tagFor(Subscription.class);

    /**
     * Non-null only between setConnection(true, id) and setConnection(false, ...). It is guarded
     * by this object's monitor.
     */
    private String queueId;
    private String udn;
    private boolean pending = false;
    private boolean disconnected = false;

    /**
     * Lookups build a fresh Key, which matches a stored one because Pair equality compares both
     * fields.
     */
    private Map<Key, Subscription> subscriptions = new ConcurrentHashMap<Key, Subscription>();
    /**
     * Guarded by synchronizing on the set itself, not on the queue.
     */
    private final Set<OnSubscriptionQueueListener> listeners = new HashSet<OnSubscriptionQueueListener>();

    public SubscriptionQueue(String udn) {
        this.udn = udn;
    }

    /**
     * Returns null when udn or objectId is empty or when nothing is stored under that pair.
     */
    public Subscription getSubscription(String objectId) {
        Subscription subscription = null;
        if (!TextUtils.isEmpty(getUdn()) && !TextUtils.isEmpty(objectId)) {
            Key key = new Key(getUdn(), objectId);
            subscription = subscriptions.get(key);
        }
        return subscription;
    }

    public synchronized String getQueueId() {
        return queueId;
    }


    /**
     * Copies and clears under the lock, then calls listeners outside it, so a callback that
     * re-registers lands in the fresh set and waits for the next result.
     */
    protected void notifyError(int error, String description) {
        HashSet<OnSubscriptionQueueListener> sharedListeners;
        synchronized (listeners) {
            sharedListeners = new HashSet<OnSubscriptionQueueListener>(listeners);
            listeners.clear();
        }
        for (OnSubscriptionQueueListener listener : sharedListeners) {
            listener.onError(getUdn(), error, description);
        }
    }

    public abstract void subscribe(ServiceHelper helper);

    /**
     * Held in a HashSet, so adding the same listener twice still yields one callback.
     */
    public void addListener(OnSubscriptionQueueListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * With an empty udn or objectId nothing is stored. For an existing key the first subscription
     * stays and the new one is ignored.
     */
    public void addSubscription(Subscription subscription) {
        String udn = getUdn();
        String objectId = subscription.getObjectId();
        if (TextUtils.isEmpty(udn) || TextUtils.isEmpty(objectId)) {
            String error = "Key is not added to subscription. Udn: " + getUdn() + " ObjectId: " + subscription.getObjectId();

        } else {
            Key key = new Key(udn, objectId);
            if (!subscriptions.containsKey(key)) {
                subscriptions.put(key, subscription);
            }
        }
    }

    /**
     * Checks run in this order, and the first failure is answered through sendError with code
     * 0. In that case subscription.unsubscribe is not called.
     */
    public void unsubscribe(Subscription subscription, ServiceHelper helper, Messenger replyTo, Request request) {
        boolean ready = false;
        String errorMessage = null;

        // Compares by reference, so a subscription from another queue with the same udn is still
        // rejected.
        if (subscription.getQueue() != this) {
            errorMessage = String.format("Trying to unsubscribe to a subscription from another queue: udn=%s, queueId=%s", getUdn(), getQueueId());
        }
        else if (!subscription.isSubscribed()) {
            errorMessage = String.format("Trying to unsubscribe to a subscription that is not subscribed: udn=%s, queueId=%s", getUdn(), getQueueId());
        }
        else if (!isConnected()) {
            errorMessage = String.format("Trying to unsubscribe from disconnected queue: udn=%s, queueId=%s", getUdn(), getQueueId());
        }
        else {
            ready = true;
        }

        if(ready) {
            subscription.unsubscribe(helper, replyTo, request);
        }
        else {
            helper.sendError(0, errorMessage, request, replyTo);
        }
    }

    /**
     * Builds the same "Success/Failure <action>: <describe()>" text, checked against this class's
     * TAG at VERBOSE.
     */
    public void logResult(String tag, boolean success, String action) {
        StringBuffer sb = new StringBuffer();
        String msg = "Failure ";
        if (success) {
            msg = "Success ";
        }
        msg += action + ": " + this.describe();
        if (success) {
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                sb.append(msg);
            }
        } else {
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                sb.append(msg);
            }
        }
        if (sb.length() > 0) {
            sb.toString();
        }
    }

    protected synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Example: setConnection(true, null) clears disconnected but leaves queueId null, so
     * isConnected still returns false.
     */
    protected synchronized void setConnection(boolean connectionFlag, String queueId) {
        if(connectionFlag) {
            this.queueId = queueId;
            this.disconnected = false;
        }
        else {
            this.queueId = null;
            this.disconnected = true;
        }

        // Pending is cleared on both connect and disconnect; reentrant locking lets this
        // synchronized call run inside another.
        setPending(false);
    }

    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("queueId=").append(getQueueId()).append(", udn=").append(getUdn());
        return sb.toString();
    }

    /**
     * Only the subscription map is emptied; listeners, queueId and the pending and disconnected
     * flags keep their values.
     */
    public void reset(ServiceHelper helper) {
        subscriptions.clear();
    }

    /**
     * Removal goes by key, so whichever subscription is stored under this udn and objectId is
     * removed. Empty or absent keys are a no-op.
     */
    public void removeSubscription(Subscription subscription) {
        String udn = getUdn();
        String objectId = subscription.getObjectId();
        if (TextUtils.isEmpty(udn) || TextUtils.isEmpty(objectId)) {
            String error = "Key is not removed from subscription. Udn: " + getUdn() + " ObjectId: " + subscription.getObjectId();

        } else {
            Key key = new Key(udn, objectId);
            if (subscriptions.containsKey(key)) {
                subscriptions.remove(key);
            }
        }
    }

    /**
     * Events are sent one by one in array order. A JSONException from a later element stops the
     * loop, but events already sent stay sent.
     */
    public static void dispatchEvents(String udn, String json, ServiceHelper serviceHelper) {
        try {
            JSONArray events = new JSONArray(json);

            for(int i = 0; i < events.length(); ++i) {
                JSONObject jsonEvent = events.getJSONObject(i);
                ContentEventRequest event = new ContentEventRequest();
                event.setEvent(udn, jsonEvent);
                serviceHelper.sendEvent(event, serviceHelper.getRegisteredClient());
            }
            return;
        }
        catch(JSONException el) {
            String error = "Could not parse event string: " + json;
        }
    }

    protected void notifySuccess(String objectId) {
        HashSet<OnSubscriptionQueueListener> sharedListeners;
        synchronized (listeners) {
            sharedListeners = new HashSet<OnSubscriptionQueueListener>(listeners);
            listeners.clear();
        }
        for (OnSubscriptionQueueListener listener : sharedListeners) {
            listener.onSuccess(objectId);
        }
    }

    public String getUdn() {
        return udn;
    }

    public synchronized boolean isPending() { return pending; }

    /**
     * Both conditions are needed: a disconnect nulls queueId, and a connect with a null id leaves
     * it unset.
     */
    public synchronized boolean isConnected() { return ((queueId != null) && (!disconnected)); }
    
    /**
     * Inner (non-static) subclass whose equality and hash come from Pair's first and second
     * values.
     */
    private class Key extends Pair<String, String> {
        Key(String udn, String objectId) {
            super(udn, objectId);
        }
    }
}
