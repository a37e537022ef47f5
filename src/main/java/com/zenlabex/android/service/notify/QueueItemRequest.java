/*
 * Response built from a request that records a server UDN, a queue ID and an object ID in its
 * bundle. onComplete does nothing.
 */
package com.zenlabex.android.service.notify;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class QueueItemRequest extends Response {

    public void setQueueItem(Request request, String serverUdn, String queueId, String objectId) {
        super.initializeFromRequest(request);
        getBundle().putString("server.udn", serverUdn);
        getBundle().putString("queue.id", queueId);
        getBundle().putString("object.id", objectId);
    }

    @Override
    public void onComplete() {
    }

}
