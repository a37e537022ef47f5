package com.zenlabex.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.adm1.AdmServiceClient;

/**
 * This class template encapsulates the service communication mechanism so service clients do not
 * have to deal with its messy details. Client library writers (e.g. {@link NuvoServiceClient}) do
 * not have to manage the communication mechanism, and specifically bundles, though they are
 * used for passing the relevant information along.
 * <p>
 * The interface is simpler than using the {@link Messenger} directly, as implementers deal only
 * with {@link Command}s.
 *
 */
public abstract class ServiceHelper {

    private static final String TAG = LogUtils.truncateTag("ServiceHelper");

    /**
     * The messenger whose binder is returned by {@link #onBind(Intent)}; incoming messages are
     * handled by an {@link IncomingHandler}.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * There is one slot per client kind. A later registration of the same kind replaces the
     * earlier messenger.
     */
    private Messenger registeredClient = null;
    private Messenger admClient = null;

    /**
     * Both this handler and IncomingHandler bind to the looper of the thread that constructs this
     * object. That thread must have a Looper.
     */
    private Handler handler = new Handler();

    /**
     * @param intent the intent that the {@link Service} implementer has received on connection
     * @return the binder of the internal {@link #messenger}, whose {@link IncomingHandler} turns
     * incoming messages into {@link Command}s
     */
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * @return the ADM clients {@link Messenger}
     */
    public Messenger getAdmClient() {
        return admClient;
    }

    /**
     * Sends an error event for the given request to the calling client. Does nothing if the request
     * is null.
     *
     * @param errCode the error code
     * @param errDesc the error message
     * @param originalRequest the request that we're trying to send an error response to
     * @param requestorClient the client that originally sent the request
     */
    public void sendError(int errCode, String errDesc, Request originalRequest, Messenger requestorClient) {
        // A null request sends nothing.
        if (originalRequest != null) {
            ErrorEvent event = new ErrorEvent();
            event.setError(originalRequest, errCode, errDesc);
            sendEvent(event, requestorClient);
        }
    }


    /**
     * Called whenever a client is being added.
     *
     * @param client the client {@link Messenger} that is added
     */
    protected void onClientAdded(Messenger client) {
        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String sb = "Client added: " + client;
        }
    }

    /**
     * Registers a client messenger according to the target class of its register request.
     *
     * @param client the {@link Messenger} of the client
     * @param request the {@link RegisterRequest} that is issued by the client upon registration
     */
    protected void registerClient(Messenger client, RegisterRequest request) {
        // Deal with custom parameter for the register message
        Class<?> clientClass = request.getTargetClass();
        // Classes are compared by identity. A null or unlisted class fills no slot, but
        // onClientAdded() is still called.
        if (clientClass == NuvoServiceClient.class) {
            registeredClient = client;
        } else if(clientClass == AdmServiceClient.class) {
            admClient = client;
        }

        onClientAdded(client);
    }

    /**
     * Sends the event to the given client.
     *
     * @param event the event to send
     * @param requestorClient the client to send the event to
     */
    public void sendEvent(Command event, Messenger requestorClient) {
        try {
            // toMessage() throws IllegalStateException for an uninitialized event, and that is not
            // caught here.
            requestorClient.send(event.toMessage());
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String sb = "Successfully sent event; " + event;
            }

        } catch (RemoteException re) {
            String sb = "Could not send event: " + event;
            // Removal is posted so the slot is cleared on the handler's thread, after the current
            // message.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onClientRemoved(requestorClient);
                }
            });
        } catch (NullPointerException wrongRequestorClient) {
            String sb = "Could not send event " + event + " (because messenger is null? "
                    + "" + (requestorClient == null) + ")";
        }
    }

    /**
     * Queues a response to its client. Sending of the response is done on the thread of the
     * {@link Handler}; when called from another thread, the send is posted to that handler.
     *
     * @param response the response to be sent back to the requestor client
     * @param requestorClient the client that originally sent the request
     */
    public void sendResponse(final Response response, final Messenger requestorClient) {

        // Sending always happens on the handler's thread. Calls from other threads are re-posted
        // and run in the order they were posted.
        if (Thread.currentThread() != getHandler().getLooper().getThread()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    sendResponse(response, requestorClient);
                }
            });
            return;
        }

        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String sb = "Got response: " + response;
        }

        // Queue the response for sending to the client
        Message message = response.toMessage();
        try {
            // A failed send is dropped, and the client stays registered.
            requestorClient.send(message);
        } catch (RemoteException e) {
        }
    }

    /**
     * @return the {@link Service} implementation that is currently running.
     */
    public abstract Service getService();

    /**
     * @return the handler for enqueuing delayed sends to clients
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Called whenever a client is being removed. This implementation handles the deregistration of
     * the client.
     *
     * @param client the client {@link Messenger} that is removed
     */
    protected void onClientRemoved(Messenger client) {
        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String sb = "Client removed: " + client;
        }

        // Matching is by reference, and at most one slot is cleared.
        if (registeredClient == client) {
            registeredClient = null;
        } else if (admClient == client) {
            admClient = null;
        }
    }

    public Messenger getRegisteredClient() {
        return registeredClient;
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages whose bundle cannot be rebuilt into a command come back as null and are
            // dropped below.
            Command command = Command.fromBundle(msg.getData());

            // Bizarre - expecting a request, but got something else
            if (command == null) {
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String sb1 = TAG;
                    String sb = "Received invalid command: " + command;
                }
                return;
            }

            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String sb1 = TAG;
                String sb = "Received command: " + command;
            }

            // This must be tested before Request, because RegisterRequest is a Request. Its
            // process() is never called here.
            if (command instanceof RegisterRequest) {
                registerClient(msg.replyTo, (RegisterRequest)command);
            } else if (command instanceof Request) {
                // A request from a client arrived
                Request request = (Request) command;
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String sb1 = TAG;
                    String sb = "Processing: " + command;
                }

                // Runs synchronously on the handler thread, so other incoming messages wait until
                // it returns. replyTo is null if the sender did not set it.
                request.process(ServiceHelper.this, msg.replyTo);
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String sb1 = TAG;
                    String sb = "Processed: " + command;
                }
            } else {
                // Events and responses sent to the service are ignored.
                String sb1 = TAG;
                String sb = "Received wrong command type: " + command;
            }
        }
    }

}
