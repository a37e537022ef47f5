/*
 * Unsubscribes one object from a device's subscription queue by sending the X_NUVO_Unsubscribe
 * action to the ContentDirectory service. A stale subscription is rejected at once with an error,
 * and no action is sent. On success the caller gets an answer and the subscription removes itself
 * from its queue. On failure the device's error is forwarded and the subscription stays in the
 * queue.
 */
package com.zenlabex.android.upnp.requests.notifications;

import android.os.Messenger;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.notify.QueueItemRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;
import com.zenlabex.android.utils.LogUtils;

public class CLSubscription extends Subscription {

    public CLSubscription(SubscriptionQueue queue, String objectId, SubscriptionType type) {
        super(queue, objectId, type);
    }

    private static final String TAG = LogUtils.tagFor(Subscription.class);

    @Override
    public void unsubscribe(final ServiceHelper helper, final Messenger messenger, final Request request) {
        // Error code 0 is reported here, so a caller can tell this local rejection apart from
        // device errors.
        if (!isSubscribed()) {
            helper.sendError(0, "Attempting to unsubscribe from a stale subscription: " + describe(), request, messenger);
            return;
        }

        ActionUtility.ActionListener actionListener = new ActionUtility.ActionListener() {
            public void onSetParameters(ActionUtility.ActionWrapper action) {

                action.setArgumentValue("QueueID", getQueue().getQueueId());
                action.setArgumentValue("ObjectID", getObjectId());

                SubscriptionType type = getType();
                // A subscription created without a type is unsubscribed as Rows.
                if(type == null) {
                    type = SubscriptionType.Rows;
                }
                action.setArgumentValue("Type", type.getValue());
            }

            private void removeSubscription() {
                getQueue().removeSubscription(CLSubscription.this);
            }

            public void onSuccess(ActionUtility.ActionWrapper action) {
                // The request may be null; then no reply is sent, but the subscription is still
                // logged and removed.
                if (request != null) {
                    QueueItemRequest queueItemRequest = new QueueItemRequest();
                    queueItemRequest.setQueueItem(request,
                            getQueue().getUdn(),
                            getQueue().getQueueId(),
                            getObjectId());

                    helper.sendResponse(queueItemRequest, messenger);
                }

                logResult(TAG, true, "unsubscribing");

                // Removal happens only after the device confirms, so a failed unsubscribe can be
                // retried on the same object.
                removeSubscription();
            }

            public void onError(int errorCode, String errorDescription) {
                helper.sendError(errorCode, errorDescription, request, messenger);
                logResult(TAG, false, "unsubscribing");
            }
        };

        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();

        actionUtility.invokeActionSafely(
                TAG,
                helper,
                getQueue().getUdn(),
                "urn:upnp-org:serviceId:ContentDirectory",
                "X_NUVO_Unsubscribe",
                actionListener,
                request
        );
    }
}
