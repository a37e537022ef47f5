/*
 * Manages one device's subscription queue. subscribe creates the queue with
 * X_NUVO_CreateSubscribeQueue, stores the returned id through setConnection, and may start a read
 * loop. readQueue calls X_NUVO_ReadSubscribeQueue and passes any returned events to
 * SubscriptionQueue.dispatchEvents. After each successful read it issues itself again while
 * readQueueActive is set and the service still has the device. reset clears the flag, so the loop
 * stops after the read in flight completes. A read error ends the loop and reports the device to
 * the service.
 */
package com.zenlabex.android.upnp.requests.notifications;

import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.adm1.Constants;

public class CLSubscriptionQueue extends SubscriptionQueue {

    /**
     * Set when a queue is created and cleared by reset; it is checked after every successful read
     * to decide whether to poll again.
     */
    private boolean readQueueActive;

    private static final String TAG = LogUtils.tagFor(Subscription.class);

    public CLSubscriptionQueue(String udn) {
        super(udn);
        readQueueActive = false;
    }

    @Override
    public void subscribe(final ServiceHelper helper) {

        // A queue id that is already set means the queue exists, so nothing is sent, pending is
        // not set and no listener is notified.
        if (!TextUtils.isEmpty(getQueueId())) {
            return;
        }

        ActionUtility.ActionListener actionListener = new ActionUtility.ActionListener() {
            public void onSetParameters(ActionUtility.ActionWrapper action) {

            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                logResult(TAG, false, "creating subscription queue");
                // The connection is cleared before listeners hear of the failure, so they see the
                // queue as disconnected.
                setConnection(false, null);
                notifyError(errorCode, errorDescription);
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                String queueId = action.getArgumentValue("QueueID");

                if (!TextUtils.isEmpty(queueId)) {
                    setConnection(true, queueId);
                    logResult(TAG, true, "creating subscription queue");
                    // The read loop is skipped for the local device on this build
                    if(NuvoApplication.getInstance().isLyriqBuild()) {
                        // On that build, polling is turned off only for the device whose id
                        // matches the local zone; every other device still polls.
                        readQueueActive = !getUdn().equals(Constants.getLyriqZone().getId());
                    } else {
                        readQueueActive = true;
                    }
                    // The first read is started before notifySuccess, so the loop is already
                    // running when listeners are told the queue id.
                    if(readQueueActive) {
                        readQueue(helper);
                    }
                    notifySuccess(queueId);
                } else {
                    final String message = "Could not get a valid queue id: " + describe();
                    setConnection(false, null);
                    // An empty or missing queue id is treated as a failure with code -1, so
                    // listeners get notifyError rather than a success.
                    onError(-1, "Invalid response from server");
                }
            }
        };

        // The queue is marked pending before the action goes out; no request object is passed, so
        // the outcome reaches callers only through notifySuccess or notifyError.
        setPending(true);
        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        actionUtility.invokeActionSafely(
                TAG,
                helper,
                getUdn(),
                "urn:upnp-org:serviceId:ContentDirectory",
                "X_NUVO_CreateSubscribeQueue",
                actionListener,
                null
        );
    }

    @Override
    public void reset(ServiceHelper helper) {
        // The base reset runs first, then the flag is cleared; any read already in flight still
        // completes, but its readAgain then stops.
        super.reset(helper);
        logResult(TAG, true, "stopping read queue loop");
        readQueueActive = false;
    }

    public void readQueue(final ServiceHelper helper) {

        ActionUtility.ActionListener actionListener = new ActionUtility.ActionListener() {
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                // Each read uses the current queue id, so a changed connection is picked up on the
                // next iteration.
                action.setArgumentValue("QueueID", getQueueId());
            }

            private void readAgain() {
                boolean shouldContinue = shouldContinueReading(helper);
                if(shouldContinue) {
                	readQueue(helper);
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                logResult(TAG, false, "reading queue");

                String errorMessage = "Error executing action: code=" + errorCode + ". message=" + errorDescription;
                String removeMessage = "Removing Zone: " + getUdn();

                NuvoService service = (NuvoService) helper.getService();
                // readAgain is not called here, so one failed read ends polling for this queue and
                // hands the device to the service's error handling.
                service.reportDeviceError(getUdn());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                logResult(TAG, true, "reading queue");

                String events = action.getArgumentValue("Events");
                // An empty Events value is a normal reply and is not dispatched.
                if (!TextUtils.isEmpty(events)) {

                    if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                        String message = "Events = " + events;
                    }

                    SubscriptionQueue.dispatchEvents(getUdn(), events, helper);

                }
                // Polling continues after every successful read, even one with no events, so the
                // device is read again and again until shouldContinueReading returns false.
                readAgain();
            }
        };

        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        actionUtility.invokeAction(
                TAG,
                helper,
                getUdn(),
                "urn:upnp-org:serviceId:ContentDirectory",
                "X_NUVO_ReadSubscribeQueue",
                actionListener,
                null
        );
    }

    /**
     * Returns true only when polling is still active and the service still lists the device;
     * either check failing ends the loop.
     */
    private boolean shouldContinueReading(ServiceHelper helper) {
        boolean shouldContinue = false;

        if(!readQueueActive) {
            String message = "Stopping read queue " + describe();
        } else if(!((NuvoService)helper.getService()).hasDevice(getUdn())) {
            String message = "Device has been removed: " + describe();
        } else {
            shouldContinue = true;
        }

        return shouldContinue;
    }

}
