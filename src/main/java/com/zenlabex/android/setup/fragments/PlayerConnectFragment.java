/*
 * Connects a newly found zone to a system, then waits for the zone to report its state.
 * onActivityCreated resolves the zone and listener and disables the right control-bar button. On
 * Lyriq-connected apps it first sets the stored ADM source's "UPnP ID" property to the zone id;
 * otherwise it goes straight to requestSystemId(). That method sends a create or join request. On
 * success SystemRequestCallback records the system id and starts ZoneStatusPoller, which checks
 * the zone every second. The poller reports active, download and install states to
 * ConnectListener, retries the request once after 60 s and then reports an error. The handler,
 * retried, resolvedZone and listener are shared by all of these; onDetach clears every pending
 * poll.
 */
package com.zenlabex.android.setup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlabex.android.ApiVersionChecker;
import com.zenlabex.android.ApiVersions;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.fragments.ControlBar;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SystemInfoEvent;
import com.zenlabex.android.setup.SetupActivity;
import com.zenlabex.android.setup.SetupActivity.SetupFragmentArgs;
import com.zenlabex.android.setup.SetupActivity.SetupSource;
import com.zenlabex.android.zones.Zone;

import java.util.HashMap;

import org.json.JSONException;

import us.bridanix.android.R;
import us.bridanix.android.adm1.AdmRepo;
import us.bridanix.android.adm1.AdmRequestFactory;
import us.bridanix.android.adm1.SourceInfo;

public class PlayerConnectFragment extends SetupStepFragment {

    /**
     * Created with no Looper argument, so it runs posted pollers on the thread that constructs the
     * fragment. onDetach removes everything pending on it.
     */
    private Handler handler = new Handler();
    /**
     * Shared across pollers: the first 60 s timeout sets it and re-sends the request; the next
     * timeout reports onSystemError(null) instead.
     */
    private boolean retried = false;
    /**
     * Zone resolved in onActivityCreated(); every request and poll below reads it.
     */
    private Zone resolvedZone = null;
    /**
     * Null until onActivityCreated assigns it from the step state.
     */
    private ConnectListener listener = null;

    /**
     * Outcomes of the connect step. One of these ends polling, because the poller does not re-post
     * itself after calling any of them.
     */
    public interface ConnectListener {
        public void onSystemError(ErrorEvent error);

        public void onNoSystem();

        public void onWirelessPrompt(boolean allowCancel);

        public void onInstall();
    }

    @SuppressLint("ValidFragment")
    public PlayerConnectFragment(SetupFragmentArgs args, Zone zone, SourceInfo sourceInfo) {
        // Zone handling is left to the two-argument parent constructor.
        super(args, zone);

        NuvoApplication app = NuvoApplication.getInstance();
        // The source id is stored only on Lyriq-connected apps with a non-null sourceInfo. Without
        // it getAdmSource() returns null and onActivityCreated reports onSystemError(null).
        if (app.isLyriqConnected() && sourceInfo != null) {
            Bundle arguments = getArguments();
            arguments.putString("param.adm.sourceId", sourceInfo.sid);
        }
    }

    protected class ZoneStatusPoller implements Runnable {
        /**
         * Captured when the poller is built, which is 1000 ms before its first run.
         */
        long startTime = System.currentTimeMillis();

        @Override
        public void run() {
            // Once detached from the activity the poller returns without re-posting, which stops
            // polling.
            if (getActivity() == null) {
                return;
            }
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Only check zone associated with this ADM Source
            boolean associatedWithZone = true;
            // On Lyriq-connected apps the zone counts only if the source's upnpId equals the zone
            // id that onActivityCreated sent as the "UPnP ID" property; a missing source means it
            // never counts.
            if (NuvoApplication.getInstance().isLyriqConnected()) {
                SourceInfo info = getAdmSource();
                if (info != null) {
                    associatedWithZone = info.upnpId.equals(resolvedZone.getId());
                } else {
                    associatedWithZone = false;
                }
            }
            // Branches are tried in order: active, then DOWNLOAD, then INSTALL, then timeout, then
            // another tick. Each of the first three also requires associatedWithZone and a
            // non-null zone.
            if (associatedWithZone && resolvedZone != null && resolvedZone.isActive()) {
                SetupActivity setupActivity = (SetupActivity)getActivity();

                // The version check runs only on non-Lyriq builds in the Wireless flow.
                if (!NuvoApplication.getInstance().isLyriqBuild() &&
                    setupActivity.getSetupSource() == SetupSource.Wireless) {
                    // Prompt for a device update when the zone's third-party wifi
                    // service version is not newer than the client's.
                    try {
                        // Both the client and zone versions are looked up under the
                        // "wifiThirdParty" key.
                        ApiVersions clientVersions = ApiVersionChecker.buildVersion();
                        ApiVersions zoneVersions = new ApiVersions(resolvedZone.getApiVersion());
                        ApiVersions.VersionRange cRange =
                                clientVersions.getVersions().get("wifiThirdParty");
                        ApiVersions.VersionRange zRange =
                                zoneVersions.getVersions().get("wifiThirdParty");
                        if (cRange != null) {
                            // Example: client min 3 and zone max 3 gives 3 <= 3, so the user is
                            // prompted; a zone max of 4 falls through to onNoSystem(). A zone with
                            // no range is also prompted, and a client with no range skips the
                            // check.
                            if (zRange == null ||
                                    zRange.max <= cRange.min) {
                                // No SW update has been applied on the device.  Prompt.
                                listener.onWirelessPrompt(true);
                                // Returning here also skips re-posting, so polling stops at the
                                // prompt.
                                return;  // Skip rest of the processing!
                            }
                        }
                    } catch (JSONException e) {
                        // A version string that fails to parse is logged and treated as up to
                        // date, so onNoSystem() follows.
                        Log.e(SetupActivity.LOG_TAG, "Failed to parse API version string: " + e.getMessage());
                    }
                }

                // The zone is active and needs no prompt. The poller does not re-post after this
                // call.
                listener.onNoSystem();
            }else if(associatedWithZone && resolvedZone != null && Zone.UpdateState.DOWNLOAD == resolvedZone.fetchUpdateState().state){
                listener.onWirelessPrompt(false);
            }else if(associatedWithZone && resolvedZone != null && Zone.UpdateState.INSTALL == resolvedZone.fetchUpdateState().state){
                listener.onInstall();
            } else if(elapsedTime > 60000) {
                if(!retried) {
                    retried = true;
                    startTime = System.currentTimeMillis();
                    requestSystemId();
                } else {
                    // No system
                    listener.onSystemError(null);
                }
            } else {
                // Not settled yet: check again in 1000 ms.
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Picks join or create, sends the request through the service hub, and lets
     * SystemRequestCallback continue the flow.
     */
    private void requestSystemId() {
        NuvoApplication app = NuvoApplication.getInstance();
        NuvoServiceClient serviceClient = app.getServiceHub();
        Request request = null;
        // Lyriq builds join whenever an active command exists. Non-Lyriq builds also need
        // isSetupDone(); otherwise they create a system with an empty second argument.
        if (NuvoApplication.getInstance().isLyriqBuild()) {
            if (TextUtils.isEmpty(app.getActiveCommand())) {
                request = serviceClient.getRequestFactory().systemCreateRequest(
                        resolvedZone.getUpdateStatus().zoneId,"");
            } else {
                request = serviceClient.getRequestFactory().systemJoinRequest(
                        resolvedZone.getUpdateStatus().zoneId, app.getActiveCommand());
            }
        } else {
            if (TextUtils.isEmpty(app.getActiveCommand()) || !app.isSetupDone()) {
                request = serviceClient.getRequestFactory().systemCreateRequest(
                        resolvedZone.getUpdateStatus().zoneId,"");
            } else {
                request = serviceClient.getRequestFactory().systemJoinRequest(
                        resolvedZone.getUpdateStatus().zoneId, app.getActiveCommand());
            }
        }

        SystemRequestCallback callback = new SystemRequestCallback();

        // The callback is added before sendRequest so it is registered by the time the response
        // arrives.
        serviceClient.addCallback(request, callback);

        serviceClient.sendRequest(request);
    }

    private class SystemRequestCallback implements ServiceClient.ResponseCallback {

        @Override
        public void onResponse(Response response) {
            // Only a SystemInfoEvent moves on to polling; an ErrorEvent, any other response type,
            // or onError() ends in onSystemError.
            if (response instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) response;
                Log.i(SetupActivity.LOG_TAG, "Fails to get response for join or create system request for zone: " + resolvedZone
                        + ", response=" + errorEvent.getErrorMessage());
                listener.onSystemError(errorEvent);
            } else if (response instanceof SystemInfoEvent) {
                SystemInfoEvent systemInfoEvent = (SystemInfoEvent) response;
                String systemId = systemInfoEvent.getResult();
                Log.i(SetupActivity.LOG_TAG, "Got system id " + systemId);
                NuvoApplication app = NuvoApplication.getInstance();
                // Setup is marked done and the system id becomes the active command, so the 60 s
                // retry sends a join with this id on either build type.
                app.setSetupCompleted(true);
                app.setActiveCommand(systemId);
                // Zones are fetched only when the hub has none cached, so the poller has zone
                // state to read.
                if (app.getServiceHub().getCachedZones() == null) {
                    app.getServiceHub().fetchActiveZones();
                }
                // Polling starts 1000 ms after the system id arrives.
                handler.postDelayed(new ZoneStatusPoller(), 1000);
            } else {
                Log.i(SetupActivity.LOG_TAG, "Fails to get response for join or create system request for zone: " + resolvedZone
                        + ", wrong response type:" + response.getClass().getSimpleName());
                listener.onSystemError(null);
            }
        }

        @Override
        public void onError() {
            Log.i(SetupActivity.LOG_TAG, "Fails to get response for join or create system request for zone: " + resolvedZone);
            listener.onSystemError(null);
        }
    }

    /**
     * Returns null when no source id was stored or when the repo has no source with that id.
     */
    private SourceInfo getAdmSource(){
        SourceInfo info = null;
        if(getArguments().containsKey("param.adm.sourceId")){
            AdmRepo repo = NuvoApplication.getInstance().getAdmClient().getRepo();
            String sourceId = getArguments().getString("param.adm.sourceId");
            info = repo.getSourcesById().get(sourceId);
        }
        return info;
    }
    @Override
    public void onDetach() {
        // Passing null removes every callback and message on the handler, so no poller runs after
        // detach.
        handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before any request is built, because requestSystemId(), the property update
        // and the poller all read resolvedZone.
        resolvedZone = resolveZone();
        // The step state must implement ConnectListener or this cast throws.
        listener = (ConnectListener) getStepState();
        if(NuvoApplication.getInstance().isLyriqBuild()){
            View deviceImage = this.getView().findViewById(R.id.device_image);
            if(deviceImage != null){
                deviceImage.setVisibility(View.INVISIBLE);
            }
        }
        // Nothing in this class re-enables the right button; the step ends only through a listener
        // call.
        getControlBar().setButtonEnabled(ControlBar.ButtonSlot.RIGHT, false);
        if(NuvoApplication.getInstance().isLyriqConnected()){
            SourceInfo info = getAdmSource();
            if(info != null){
                // Writes the zone id into the source's "UPnP ID" property; the poller later
                // compares the source's upnpId with the same id.
                HashMap<String, Object> updates = new HashMap<>();
                String id = resolvedZone.getId();
                updates.put("UPnP ID", id);
                Request request = AdmRequestFactory.createSourcePropertyRequest(info.sid, updates);
                ServiceClient serviceClient = NuvoApplication.getInstance().getAdmClient();
                serviceClient.addCallback(request, new ServiceClient.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        if (response instanceof ErrorEvent) {
                            if (listener != null) {
                                listener.onSystemError((ErrorEvent) response);
                            }
                        } else {
                            // Any non-error response to the property update continues to the
                            // system request.
                            requestSystemId();
                        }
                    }

                    @Override
                    public void onError() {
                        if (listener != null) {
                            listener.onSystemError(null);
                        }
                    }
                });

                serviceClient.sendRequest(request);
            }else{
                if (listener != null) {
                    listener.onSystemError(null);
                }
            }
        }else{
            // Apps not connected to Lyriq skip the property update.
            requestSystemId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(SetupActivity.LOG_TAG, "SetupPlayerConnect.onCreateView()");
        View view;
        int layoutId;
        boolean hideYoke = true;
        // Same component-type layout choice as the other setup steps; the yoke image stays hidden
        // for Soundbar and P4300.
        switch (getStateHolder()) {
            case Player:
                layoutId = R.layout.setup_player_connect_fragment;
                hideYoke = getFlowConfig() == SetupSource.Wireless ||
                        getFlowConfig() == SetupSource.WirelessWithGateway;
                break;

            case Soundbar:
                layoutId = R.layout.setup_soundbar_connect_fragment;
                break;

            case P4300:
                layoutId = R.layout.setup_p4300_connect_fragment;
                break;

            default:
                Log.e(SetupActivity.LOG_TAG, "SetupPlayerConnect no assigned layout for component " + getStateHolder());
                // Default to Player layout.
                layoutId = R.layout.setup_player_connect_fragment;
                hideYoke = getFlowConfig() == SetupSource.Wireless ||
                        getFlowConfig() == SetupSource.WirelessWithGateway;
                break;
        }
        view = inflater.inflate(layoutId, container, false);
        // Each step's layout uses its own yoke image id, here iv_p600_connecting.
        if (hideYoke){
            // Hide the yoke image.
            ImageView yokeImage = (ImageView) view.findViewById(R.id.iv_p600_connecting);
            if(yokeImage != null){
                yokeImage.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }
}
