/*
 * Base for clients that talk to a bound Android service through Messengers. connect binds with
 * BIND_AUTO_CREATE. When the binder arrives, the client keeps a Messenger to it, sends a
 * RegisterRequest naming its concrete class and then calls onConnected. Outgoing requests carry a
 * reply Messenger whose handler runs on the main looper; incoming Responses are matched to
 * one-shot callbacks by request id, and Events go to every registered listener. initialize must
 * run before connect or sendRequest, because both use the context and the reply Messenger it sets.
 */
package com.zenlabex.android.service.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zenlabex.android.service.Command;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.RegisterRequest;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

public abstract class ServiceClient {
    private static final String TAG = LogUtils.truncateTag("ServiceClient");

//
// Type Definitions
//

    public interface CommandListener {
        void onEvent(Event command);
    }
    public static interface ResponseCallback {
        void onResponse(Response response);
        void onError();

        public static class DefaultResponseCallback implements ResponseCallback {
            @Override
            public void onResponse(Response response) {
            }

            @Override
            public void onError() {
            }

        }
    }

//
// Members
//

    private HashMap<Integer, ResponseCallback> pendingCallbacks = new HashMap<Integer, ResponseCallback>();
    /**
     * Insertion-ordered and duplicate-free: listeners are notified in the order they were added,
     * and adding the same one twice has no effect.
     */
    private LinkedHashSet<CommandListener> listeners = new LinkedHashSet<CommandListener>();
    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    private boolean bound;
    /**
     * Held weakly, so getContext returns null once the Context has been collected.
     */
    private WeakReference<Context> contextRef;

//
// Methods
//

    private void notifyListeners(Event command) {
        // Iterates over a copy, so a listener can add or remove listeners during onEvent without a
        // ConcurrentModificationException.
        for (CommandListener l : new LinkedList<CommandListener>(listeners)) {
            if (l!=null) {
                l.onEvent(command);
            }
        }
    }

    private void dispatchResponse(Response response) {
        // Removal makes each callback one-shot: a second Response with the same id finds nothing.
        // Responses with no registered callback are dropped.
        ResponseCallback callback = pendingCallbacks.remove(response.getId());
        if (callback != null) {
            callback.onResponse(response);
        }

    }

    public void removeCallbackById(int id){
        pendingCallbacks.remove(id);
    }

    public void initialize(Context context) {
        contextRef = new WeakReference<Context>(context);
        replyMessenger = new Messenger(new IncomingMessageHandler(context));
    }

    public void removeCallback(Request request) {
        pendingCallbacks.remove(request.getId());
    }

    public void addCallback(Request request, ResponseCallback callback) {
        // put replaces any callback already registered under the same request id.
        pendingCallbacks.put(request.getId(), callback);
    }

    public void addListener(CommandListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeCallbacksFor(ResponseCallback cb) {
        // Compares by identity and removes every pending entry for this callback object, using the
        // iterator's remove so the map can be changed during the loop.
        Iterator<Map.Entry<Integer, ResponseCallback>> iterator = pendingCallbacks.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == cb) {
                iterator.remove();
            }
        }
    }


    //
    // Service Connection
    //

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            // The RegisterRequest is sent before onConnected, so requests that subclasses send
            // from onConnected reach the service after it.
            RegisterRequest request = new RegisterRequest();
            request.setTargetClass(ServiceClient.this.getClass());
            sendRequest(request);
            ServiceClient.this.onConnected();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceMessenger = null;
            // reconnect!
            connect();
        }
    };
    /**
     * Bound to the main looper, so onComplete, response callbacks and event listeners all run on
     * the main thread.
     */
    private class IncomingMessageHandler extends Handler {
        public IncomingMessageHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            Command command = Command.fromBundle(data);
            // Bundles that Command.fromBundle cannot turn into a command are dropped.
            if (command == null) {
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String message = "Received invalid command: " + command;
                }
                return;
            }

            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Received command: " + command;
            }

            // Responses are checked first. A command that is neither a Response nor an Event is
            // ignored.
            if (command instanceof Response) {
                Response cmd = (Response) command;
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String message = "Processing: " + cmd;
                }
                // onComplete runs before the matching callback receives the response.
                cmd.onComplete();
                dispatchResponse(cmd);
                return;
            }

            if (command instanceof Event) {
                Event cmd = (Event) command;
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String message = "Processing: " + cmd;
                }

                // The event is handled before any listener sees it.
                cmd.handleEvent();

                notifyListeners(cmd);
                return;
            }

            String message = "Received wrong command type: " + command;
        }
    }

    //
    // Connection control
    //
    public synchronized boolean connect() {
        // Returns the result of bindService. True means binding started, not that the service is
        // connected; isServiceConnected becomes true only after onServiceConnected.
        return getContext().bindService(createServiceIntent(), connection, Context.BIND_AUTO_CREATE);
    }

    public void onConnectionFailed() {
    }

    public void removeListener(CommandListener listener) {
        listeners.remove(listener);
    }

    public boolean sendRequest(Request request) {
        // Without a live binder the request is not queued: the onConnectionFailed hook runs and
        // false is returned.
        if (!isServiceConnected()){
            onConnectionFailed();
            return false;
        }
        try {
            Message msg = request.toMessage();
            // replyTo lets the service answer to this client's handler.
            msg.replyTo = replyMessenger;
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Sending request: " + request;
            }
            serviceMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    protected Context getContext() {
        return contextRef.get();
    }
    protected abstract Intent createServiceIntent();

    public synchronized boolean isServiceConnected() {
        // Requires a non-null Messenger whose binder is alive, so a dead remote process counts as
        // disconnected even before onServiceDisconnected clears the Messenger.
        return serviceMessenger != null&& serviceMessenger.getBinder() != null && serviceMessenger.getBinder().isBinderAlive();
    }

    public boolean isServiceStarted() {
        // Set only by a successful startService; connect never sets it and nothing resets it.
        return bound;
    }

    protected void onConnected() {
    }

    public synchronized boolean startService() {
        ComponentName result = getContext().startService(createServiceIntent());
        // startService returns null when the service cannot be found; only a non-null component
        // name sets the flag.
        boolean success = (result != null);
        if (success) {
            bound = true;
        }
        return success;
    }

}
