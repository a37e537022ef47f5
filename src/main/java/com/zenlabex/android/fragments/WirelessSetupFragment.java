/*
 * Runs a library browse screen for a zone's wireless setup form, then polls the zone for the join
 * result once the user's edits are applied. applyEditsAndReload marks the app shared-active and
 * offline and schedules pollTask. pollTask keeps at most one browse of the form result path in
 * flight and re-posts itself every second until 60 seconds pass or a result ends the loop. Replies
 * flow through joinListener to onJoinEvent and parseJoinResponse. These either show an error
 * dialog, or open WirelessSuccessFragment and broadcast a completion intent. stopPolling,
 * popNavigation and onRelease cancel the loop, and zoneUdn comes from onActivityCreated.
 */
package com.zenlabex.android.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.R;

public class WirelessSetupFragment extends LibraryFragment {
    private static final String logTag = LogUtils.tagFor(WirelessSetupFragment.class);

    /**
     * Zone id taken from a complete zone in onActivityCreated. It stays null when neither the
     * entry nor the intent yields one, and it is the target of each poll browse and the success
     * page arguments.
     */
    private String zoneUdn;
    /**
     * The poll browse in flight, or null when none is pending. pollTask sends a new one only while
     * this is null, so polls never overlap.
     */
    private Request joinRequest;
    /**
     * Set when polling starts. pollTask stops the loop once more than 60000 ms have passed since
     * this time.
     */
    private long joinStartTime;
    private final Handler pollHandler = new Handler();
    /**
     * While false, setControlBarState drops requests to hide the control bar. handleBrowseResponse
     * clears it only around the inherited handling.
     */
    private boolean reportingEnabled = true;

    /**
     * Handles one reply per outstanding poll. A reply that arrives after stopPolling has cleared
     * joinRequest is dropped. Clearing joinRequest afterwards lets the next tick send a fresh
     * browse.
     */
    private ServiceClient.ResponseCallback joinListener = new ServiceClient.ResponseCallback.DefaultResponseCallback() {
        @Override
        public void onResponse(Response response) {
            if (joinRequest != null) {
                onJoinEvent(response);
                joinRequest = null;
            }
        }
    };

    /**
     * Ticks once per second after applyEditsAndReload. Example: polling starts at time t, and a
     * tick at t+61000 ms sees 61000 > 60000 and stops. A tick at t+5000 ms that finds a browse
     * still pending only reschedules itself.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - joinStartTime > 60000) {
                stopPolling();
                return;
            }

            if (joinRequest == null) {
                final NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();

                // The callback is registered before the request is sent, so the reply always
                // reaches joinListener.
                joinRequest = client.getRequestFactory().createBrowseRequest(
                        zoneUdn,
                        "/nuvo/wirelessSetup/form/result",
                        0, 0, false,
                        new BrowseContext());
                client.addCallback(joinRequest, joinListener);
                client.sendRequest(joinRequest);
            }
            // Reposted on every tick that does not time out, including ticks that sent nothing.
            // The loop therefore runs until stopPolling or onRelease removes it.
            pollHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Cancels any pending tick and clears the shared-active flag. Dropping joinRequest makes
     * joinListener ignore a reply that arrives late. Also hides the control bar with an empty
     * reason.
     */
    private void stopPolling() {
        pollHandler.removeCallbacks(pollTask);
        joinRequest = null;
        NuvoApplication.getInstance().setSharedActive(false);
        setControlBarState(false, "");
    }

    /**
     * Returns text to show as an error, or null when there is nothing to report, either because no
     * result exists yet or because the join succeeded. Only the first entry is read. Its value is
     * JSON whose variant object holds either a message from the zone or an NsdkActionReply with
     * optional events and result.
     */
    private String parseJoinResponse(BrowseResponse response) {
        final QueryResponseEntry[] entries = response.getEntries(getActivity());

        if (entries != null && entries.length != 0) {
            final String joinEventJson = entries[0].getValue();
            // An empty value means the zone has no result yet. stopPolling is not called, so the
            // next tick asks again.
            if (joinEventJson.length() == 0) {
                return null;
            }
            try {
                final JSONObject joinResponse = new JSONObject(
                        joinEventJson).getJSONObject("variant");

                // A message key marks a failed join. Polling stops and the form reloads before the
                // zone's own message is returned for the dialog.
                if (joinResponse.has("message")) {
                    // error
                    stopPolling();
                    reloadContent();
                    return joinResponse.getString("message");
                } else {
                    // Any other xclass yields the generic invalid-response text without stopping
                    // polling, so the next tick browses again.
                    if (!joinResponse.getString("xclass").equals("NsdkActionReply")) {
                        String warning = "Invalid join response from zone: " +
                                joinEventJson;
                        return getResources().getString(
                                R.string.setup_wireless_join_invalid_response);
                    }

                    JSONArray events = null;
                    if (joinResponse.has("events")) {
                        events = joinResponse.getJSONArray("events");
                    }

                    // A missing result leaves the ssid empty, and the success page is then opened
                    // with an empty title.
                    String ssid = null;
                    if (joinResponse.has("result")) {
                        ssid = joinResponse.getJSONObject("result").getString("title");
                    }
                    if (ssid == null) {
                        ssid = "";
                    }

                    // Polling stops before navigating, so no further reply gets parsed into a
                    // second success page.
                    stopPolling();

                    // show success page
                    final WirelessSuccessFragment fragment = new WirelessSuccessFragment();
                    fragment.setSuccessArgs(ssid, zoneUdn, events);
                    // The host activity must be a NavigationActivity for this cast to succeed.
                    final NavigationActivity activity = (NavigationActivity) getActivity();
                    activity.showFragment(
                            fragment, TextUtils.isEmpty(ssid) ? "" : ssid, true,
                            NavigationActivity.FragmentTransition.OPEN);
                    reloadContent();

                    // send configuration status change event
                    final Intent intent = new Intent("ACTION_WIRELESS_SETUP_COMPLETED");
                    // The completion broadcast is local to the app and carries the zone udn under
                    // param.udn.
                    intent.putExtra("param.udn", zoneUdn);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    return null;
                }
            } catch (JSONException ex) {
                String warning = "Invalid join response from zone: " +
                        joinEventJson;
                return getResources().getString(
                        R.string.setup_wireless_join_invalid_response);
            }
        }

        // Reached when the response has no entries, so the caller shows the generic
        // invalid-response text.
        String warning = "Invalid join response from zone: " +
                response;
        return getResources().getString(
                R.string.setup_wireless_join_invalid_response);
    }

    /**
     * Turns a poll reply into an optional error dialog. A timeout leaves errorMessage null, so a
     * timed-out poll shows nothing and the next tick retries. Any other reply type gets the
     * generic invalid-response text. A null or empty message never opens a dialog.
     */
    private void onJoinEvent(Response response) {
        String errorMessage = null;

        if (response instanceof BrowseResponse) {
            errorMessage = parseJoinResponse((BrowseResponse) response);
        } else if (response instanceof ErrorEvent) {
            final ErrorEvent errorEvent = (ErrorEvent)response;
            if (!errorEvent.isTimeout()) {
                errorMessage = errorEvent.getErrorMessage();
                String warning = "Error on join response from zone: " +
                        errorMessage;
            }
        } else {
            String warning = "Invalid join response from zone: " +
                    response;
            errorMessage = getResources().getString(
                    R.string.setup_wireless_join_invalid_response);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            showError(errorMessage);
        }
    }

    private void showError(String error) {
        AlertDialog.Builder builder = new NuvoAlertDialogBuilder(
                getActivity(), NuvoAlertDialogBuilder.DialogKind.TRY_AGAIN, null);
        builder.setTitle(R.string.setup_wireless_error_title);
        builder.setMessage(error);
        builder.show();
    }

    /**
     * Prefers the zone found in the container entry and falls back to the inherited lookup when
     * that yields null.
     */
    @Override
    public Zone getCurrentZone() {
        Zone zone = ZoneUtils.getZoneFromEntry(getActivity(), getContainerEntry());
        if (zone != null) {
            return zone;
        }
        return super.getCurrentZone();
    }

    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    /**
     * Clears offline mode before the inherited pop. stopPolling then cancels the loop, clears
     * shared-active and hides the control bar.
     */
    @Override
    protected void popNavigation() {
        NuvoApplication.getInstance().setOffline(false);
        super.popNavigation();
        stopPolling();
    }

    /**
     * A QueryRequest response is replaced by a new QueryRequest built from its original request
     * before the inherited handling. An ErrorEvent shows a dialog, hides the control bar and skips
     * the inherited handling. reportingEnabled is false during the super call, so that call cannot
     * hide the control bar.
     */
    @Override
    protected void handleBrowseResponse(
            Response response, BrowseContext context, int requestIndex) {
        if (response instanceof QueryRequest) {
            // rebuild the response around its original request
            Request origRequest = response.getOriginalRequest();
            response = new QueryRequest();
            ((QueryRequest)response).initializeFromRequest(origRequest);
        } else if (response instanceof ErrorEvent) {
            showError(((ErrorEvent)response).getErrorMessage());
            setControlBarState(false, null);
            return;
        }
        reportingEnabled = false;
        super.handleBrowseResponse(response, context, requestIndex);
        reportingEnabled = true;
    }

    /**
     * A show request always passes through, while a hide request passes only while
     * reportingEnabled is true. Example: a hide issued inside handleBrowseResponse is dropped, but
     * stopPolling's hide reaches the base class.
     */
    @Override
    protected void setControlBarState(boolean visible, String reason) {
        if (visible || reportingEnabled) {
            super.setControlBarState(visible, reason);
        }
    }

    @Override
    protected boolean isErrorRecoverable(ErrorEvent error) {
        // Timeouts count as unrecoverable, and every other error as recoverable.
        return !error.isTimeout();
    }

    /**
     * After the inherited edit handling, removes focus from whatever view holds it and marks the
     * app shared-active and offline. It then starts the poll loop with its first tick 1000 ms
     * later.
     */
    @Override
    protected void applyEditsAndReload(QueryResponseEntry entry) {
        super.applyEditsAndReload(entry);

        final View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        NuvoApplication.getInstance().setSharedActive(true);
        NuvoApplication.getInstance().setOffline(true);

        // start polling for the join result
        pollHandler.postDelayed(pollTask, 1000);

        // The 60-second limit in pollTask is measured from this time.
        joinStartTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // resolve the zone from the current entry, falling back to the activity intent
        final QueryResponseEntry entry = getBrowseContext().currentItem().getEntry();
        Zone zone = ZoneUtils.getZoneFromEntry(getActivity(), entry);
        // An incomplete zone from the entry is replaced by the intent's zone. zoneUdn is set only
        // if that final zone is complete.
        if (!Zone.isComplete(zone)) {
            zone = ZoneUtils.getZoneFromIntent(getActivity().getIntent());
        }
        if (Zone.isComplete(zone)) {
            zoneUdn = zone.getConfig().zoneId;
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels pending ticks and drops the request, so a reply arriving after release is
        // ignored by joinListener.
        pollHandler.removeCallbacks(pollTask);
        joinRequest = null;
    }

    public WirelessSetupFragment() {
    }

    public WirelessSetupFragment(
            BrowseContext browseContext, QueryResponseEntry entry, int requestId) {
        super(browseContext, entry, requestId);
    }
}
