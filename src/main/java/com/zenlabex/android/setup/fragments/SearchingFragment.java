/*
 * Runs the device-search step. It inflates a searching layout for the component type, starts a
 * timed task on the TimedTaskFragment base, and sends device search requests to the service hub.
 * In the WirelessWithGateway flow it also triggers WPS push-button on each registered gateway.
 * poll() looks for a connecting zone and, on Lyriq-connected apps, a connecting ADM source too,
 * and re-sends the search while no zone is found. A hub DeviceFoundEvent, and on Lyriq builds the
 * globals-changed broadcast, calls pollNow() so a new device is checked without waiting. onResume
 * and onPause register and unregister these sources, and onElapsed drives the progress bar.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.gateway.Gateway;
import com.zenlabex.android.gateway.GatewayRegistry;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.setup.SetupActivity.SetupFragmentArgs;
import com.zenlabex.android.setup.SetupActivity.SetupSource;
import com.zenlabex.android.ui.NuvoActivity;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.zones.Zone;

import java.util.Collection;
import java.util.Iterator;

import us.bridanix.android.R;
import us.bridanix.android.adm1.SourceInfo;

public class SearchingFragment extends TimedTaskFragment implements ServiceClient.CommandListener {
    /**
     * Assigned in onActivityCreated; onElapsed writes to it.
     */
    private ProgressBar progressBar;

    @SuppressLint("ValidFragment")
    public SearchingFragment(SetupFragmentArgs args) {
        super(args);
    }
    /**
     * Registered for "us.bridanix.android.adm1.globals_changed" in onResume() only on Lyriq builds. Every
     * broadcast polls at once instead of waiting for the next tick.
     */
    private BroadcastReceiver deviceChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(SetupActivity.LOG_TAG, "triggering device found event: ");
            pollNow();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(SetupActivity.LOG_TAG, "SetupPlayerSearching.onCreateView()");

        int layoutId;
        // Unknown component types log a warning and use the Player layout.
        switch (getStateHolder()) {
            case Player:
                layoutId = R.layout.setup_player_searching_fragment;
                break;

            case Soundbar:
                layoutId = R.layout.setup_soundbar_searching_fragment;
                break;

            case P4300:
                layoutId = R.layout.setup_p4300_searching_fragment;
                break;

            default:
                Log.w(NuvoActivity.TAG, "No searching layout for component type: "
                        + getStateHolder());
                // Default to Player layout.
                layoutId = R.layout.setup_player_searching_fragment;
                break;

        }
        View view = inflater.inflate(layoutId, container, false);

        // Both wireless flows hide the yoke and the prepare text; each view is null-checked
        // because a layout may not contain it.
        if (getFlowConfig() == SetupSource.Wireless ||
            getFlowConfig() == SetupSource.WirelessWithGateway  ) {
            // Hide the yoke and the prepare text for wireless config.
            ImageView yokeImage = (ImageView) view.findViewById(R.id.iv_p600_searching);
            if (yokeImage != null) {
                yokeImage.setVisibility(View.INVISIBLE);
            }
            TextView t = (TextView) view.findViewById(R.id.tv_p600_prepare);
            if (t != null) {
                t.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    @Override
    public Object poll(PollTask task) {
        Object o = null;
        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        Zone connectingZone = null;
        // The first connecting zone in the order getConnectedZones() returns is used; any others
        // are ignored.
        for (Zone z : hub.getZoneManager().getConnectedZones()) {
            if (z.isConnecting()) {
                connectingZone = z;
                break;
            }
        }
        // On Lyriq-connected apps a connecting zone is returned only together with a connecting
        // source.
        if(NuvoApplication.getInstance().isLyriqConnected()){
            SourceInfo connectingSource = null;
            SourceInfo source = null;
            Collection<SourceInfo> sources = NuvoApplication.getInstance().getAdmClient().getRepo().getSourcesById().values();
            for (Iterator<SourceInfo> iterator = sources.iterator(); iterator.hasNext();) {
                source = iterator.next();
                if(source != null && source.connecting){
                    Log.d(SetupActivity.LOG_TAG, "Found connecting ADM source: " + source);
                    connectingSource = source;
                    break;
                }
            }
            // Example: a connecting zone with no connecting source returns null, yet no new search
            // is sent because a zone was found.
            if (connectingSource != null && connectingZone != null) {
                Log.d(SetupActivity.LOG_TAG, "Found connecting zone and source: "
                        + connectingZone + ", " + connectingSource);
                o = new Pair<Zone, SourceInfo>(connectingZone, connectingSource);
            }
        } else {
            if (connectingZone != null) {
                Log.d(SetupActivity.LOG_TAG, "Found connecting zone: " + connectingZone);
                o = connectingZone;
            }
        }

        // start new search if a zone is not found
        if (connectingZone == null) {
            // A search is re-sent on a poll only while no connecting zone exists.
            hub.sendRequest(hub.getRequestFactory().deviceSearchRequest());
        }
        return o;
    }

    private void triggerWps(final Gateway gateway) {
        // A null gateway is skipped; the WPS request is addressed by the gateway's UDN.
        if (gateway != null) {
            NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
            String gatewayUpn = gateway.getUdn();
            Request wpsRequest = hub.getRequestFactory().wpsPbcRequest(gatewayUpn);
            hub.addCallback(wpsRequest, new ServiceClient.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    // An ErrorEvent response shows its message in an error dialog on the current
                    // activity; any other response is logged as success.
                    if (response instanceof ErrorEvent) {
                        ErrorEvent error = (ErrorEvent) response;
                        Log.w(NuvoActivity.TAG, "Could not trigger WPS on gateway: "
                                + gateway + ", error=" + error.getErrorMessage());
                        // Show error to user.
                        AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR,
                                "Error while triggering WPS: " + error.getErrorMessage());
                    }
                    else {
                        Log.i(NuvoActivity.TAG, "Successfully triggered WPS on gateway: "
                                + gateway);
                    }
                }

                // With no response at all, a generic error dialog is shown instead.
                @Override
                public void onError() {
                    Log.w(NuvoActivity.TAG, "Could not trigger WPS on gateway: " + gateway);
                    // Show error to user.
                    AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, "Error while triggering WPS.");
                }
            });
            Log.i(NuvoActivity.TAG, "Triggering WPS on gateway: " + gateway);
            hub.sendRequest(wpsRequest);
        }
    }

    @Override
    public void onEvent(Event event) {
        // Other hub events are ignored.
        if (event instanceof DeviceFoundEvent) {
            Log.i(SetupActivity.LOG_TAG, "New device: " + event.toString());
            pollNow();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressBar = (ProgressBar)getView().findViewById(R.id.setup_player_searching_progress);
        // Starts the timed task using these two millisecond values; onResume sets the same values
        // again.
        schedule(120000L, 1000L);
        NuvoServiceClient hub = NuvoApplication.getInstance().getServiceHub();
        // WPS is triggered only in the WirelessWithGateway flow, once per gateway each time the
        // activity is created; a null or empty registry skips it.
        if (getFlowConfig() == SetupSource.WirelessWithGateway) {
            GatewayRegistry gwRegistry = hub.getGatewayRegistry();
            if ((gwRegistry != null) && (gwRegistry.size() > 0)) {
                Log.i(NuvoActivity.TAG, "Triggering WPS on gateways: " + gwRegistry);
                for (int i = 0; i < gwRegistry.size(); i++) {
                    triggerWps(gwRegistry.gatewayAt(i));
                }
            }
        }
        // The first search goes out right away instead of waiting for the first poll.
        hub.sendRequest(hub.getRequestFactory().deviceSearchRequest());
    }

    @Override
    public void onElapsed(int elapsed) {
        // The elapsed value is passed straight to setProgress, so its scale must match the bar's
        // maximum.
        progressBar.setProgress(elapsed);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Kept in step with onResume(): the listener and, on Lyriq builds, the receiver are removed
        // under the same conditions they were added.
        NuvoApplication.getInstance().getServiceHub().removeListener(this);
        if(NuvoApplication.getInstance().isLyriqBuild()){
            LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(deviceChangeReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onEvent receives hub events only between onResume and onPause.
        NuvoApplication.getInstance().getServiceHub().addListener(this);
        if(NuvoApplication.getInstance().isLyriqBuild()){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("us.bridanix.android.adm1.globals_changed");
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(deviceChangeReceiver,intentFilter);
        }
        // The same schedule is set in onActivityCreated() and again here.
        schedule(120000L, 1000L);
    }
}
