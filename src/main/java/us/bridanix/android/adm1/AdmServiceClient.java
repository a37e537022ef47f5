/*
 * Client for the platinum service that tracks connection state and owns an AdmRepo. connect adds
 * the state listener and the repo as event listeners, then connects. State events update the state
 * field and are rebroadcast locally with the old and new ordinals. Auth key requests are
 * rebroadcast with their MAC address. discover and onConnectionFailed send requests only from
 * suitable states.
 */
package us.bridanix.android.adm1;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.upnp.platinum.PlatinumService;

public class AdmServiceClient extends ServiceClient {
    private String mac;
    private AdmRepo repo;
    private ClientState state = ClientState.STATE_DISCONNECTED;
    /**
     * Handles only ConnectionStateHolder and AuthKeyRequestEvent; any other event returns without
     * a broadcast.
     */
    private ServiceClient.CommandListener stateListener = new ServiceClient.CommandListener() {
        @Override
        public void onEvent(Event event) {
            Intent intent;
            Context context;
            if (!(event instanceof ConnectionStateHolder)) {
                if (!(event instanceof AuthKeyRequestEvent)) {
                    return;
                }
                String macAddress = ((AuthKeyRequestEvent) event).getMacAddress();
                String message = "ADM client propagating key request for mac: " + macAddress;
                intent = new Intent("us.bridanix.android.adm1.clientState.authFailed");
                intent.putExtra("us.bridanix.android.adm1.clientState.macAddress", macAddress);
                context = AdmServiceClient.this.getContext();
            } else {
                ClientState state = ((ConnectionStateHolder) event).getState();
                // A repeated report of the current state sends nothing, so receivers see only
                // transitions.
                if (AdmServiceClient.this.state == state) {
                    return;
                }
                String message = "ADM client changed to " + state + " from " + AdmServiceClient.this.state;
                intent = new Intent("us.bridanix.android.adm1.clientState.changed");
                // States travel as enum ordinals, so reordering ClientState changes what the
                // broadcast numbers mean.
                intent.putExtra("us.bridanix.android.adm1.clientPreviousState", AdmServiceClient.this.state.ordinal());
                intent.putExtra("us.bridanix.android.adm1.clientState", state.ordinal());
                // The old value is put into the intent before this assignment; assigning first
                // would send the new state as both extras.
                AdmServiceClient.this.state = state;
                context = AdmServiceClient.this.getContext();
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    };

    /**
     * A client starts in STATE_DISCONNECTED; discover and onConnectionFailed both compare the
     * current state against that value.
     */
    public enum ClientState {
        STATE_DISCOVERING,
        STATE_DISCONNECTED,
        STATE_AUTH_FAILURE,
        STATE_CONNECTING,
        STATE_CONNECTED_NO_DATA,
        STATE_CONNECTED
    }

    public AdmServiceClient(Context context) {
        this.mac = "";
        // initialize runs before the repo is built, and the repo gets the same context.
        initialize(context);
        this.repo = new AdmRepo(context);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public boolean connect() {
        // The state listener and the repo are added before super.connect, so both are in place for
        // events that follow the connection.
        addListener(this.stateListener);
        addListener(this.repo);
        return super.connect();
    }

    @Override
    public void onConnectionFailed() {
        // The disconnect request is sent only when the state is not STATE_DISCONNECTED.
        if (this.state != ClientState.STATE_DISCONNECTED) {
            sendRequest(AdmRequestFactory.createDisconnectRequest());
        }
    }

    @Override
    protected Intent createServiceIntent() {
        return new Intent(getContext(), PlatinumService.class);
    }

    public void discover() {
        // The discover request is sent only while disconnected.
        if (this.state == ClientState.STATE_DISCONNECTED) {
            sendRequest(AdmRequestFactory.createDiscoverRequest());
        }
    }

    public String getMac() {
        return this.mac;
    }

    public AdmRepo getRepo() {
        return this.repo;
    }

    public ClientState getState() {
        return this.state;
    }
}
