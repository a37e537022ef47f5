/*
 * Drives the previous, play, pause, stop, next, like and dislike buttons for the selected zone.
 * Each button has a TransportControl that sends one request through the service hub and ignores
 * further clicks until its response or error arrives. Button visibility is derived from the zone's
 * transport state, allowed transport actions and rating, reread in onEvent when a matching event
 * arrives or the selected group changes. A group change also drops every pending request callback.
 */
package com.zenlabex.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient.CommandListener;
import com.zenlabex.android.service.client.ServiceClient.ResponseCallback;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.TransportAction;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.BaseZoneFragment;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.ImageUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

/**
 * Listens to service events as a CommandListener, and acts as the shared ResponseCallback to which
 * every TransportControl forwards responses and errors for display.
 */
public class PlayerController extends BaseZoneFragment implements CommandListener, ResponseCallback {
    private static final String TAG = LogUtils.tagFor(PlayerController.class);

    /**
     * Per-button request lock: pendingRequestId is set from sending until a response, an error or
     * cancelPending, and clicks are ignored while it is set.
     */
    private abstract class TransportControl implements View.OnClickListener, ResponseCallback {

        private Integer pendingRequestId = null;

        protected abstract Request buildRequest(RequestFactory actions, AvTransportService avTransportService);

        protected abstract String actionName();

        /**
         * Removes this request's callback from the service hub and clears the id, so a late
         * response is not handled and the button accepts clicks again.
         */
        public void cancelPending() {
            if (pendingRequestId != null) {
                NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
                serviceClient.removeCallbackById(pendingRequestId);
                pendingRequestId = null;
            }
        }

        protected final void sendAction(View view) {
            Zone zone = NuvoApplication.getInstance().getSelectedZone();
            // Uses whatever zone is selected at click time; an incomplete zone sends nothing and
            // leaves the lock unset, so the next click tries again.
            if (Zone.isComplete(zone)) {
                NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
                AvTransportService status = zone.getStatus();
                Request request = buildRequest(serviceClient.getRequestFactory(), status);
                serviceClient.addCallback(request, this);
                serviceClient.sendRequest(request);
                // This stored id is the one cancelPending later removes.
                pendingRequestId = new Integer(request.getId());
            } else {
                String message = "Ignoring " + actionName() + " for invalid zone";
            }
        }

        @Override
        public void onClick(View view) {
            if (pendingRequestId == null) {
                sendAction(view);
            }
        }

        @Override
        public void onResponse(Response response) {
            // The lock is cleared before forwarding, so the button accepts clicks again while
            // PlayerController.onResponse shows any error.
            pendingRequestId = null;
            PlayerController.this.onResponse(response);
            // A QueryRequest response with a titled entry shows that title as a toast, but only
            // while the activity is alive.
            if ((getActivity() != null) && !getActivity().isFinishing() && (response instanceof QueryRequest)) {
                QueryRequest queryRequest = (QueryRequest) response;
                QueryResponseEntry entry = queryRequest.getEntry();
                if ((entry != null) && !TextUtils.isEmpty(entry.getTitle())) {
                    ToastUtils.showToast(getActivity(), entry.getTitle(), 0);
                }
            }
        }

        @Override
        public void onError() {
            pendingRequestId = null;
            PlayerController.this.onError();
        }
    }

    /**
     * Starts as UNKNOWN in onCreateView and changes only when onEvent reads a known state.
     */
    private PlaybackState playbackState;
    /**
     * Kept between calls because applyTransportActions(null) reuses the last parsed flags when
     * only the playback state changes.
     */
    private boolean canPlay, canPause, canStop, canNext, canPrevious, canLike, canDislike;
    private View playButton, pauseButton, stopButton, nextButton, previousButton, likeButton, dislikeButton;

    /**
     * The seven controls differ only in which RequestFactory method builds the request from the
     * zone id and state.
     */
    private TransportControl previousControl = new TransportControl() {
        @Override
        protected Request buildRequest(RequestFactory actions, AvTransportService avTransportService) {
            return actions.previousRequest(avTransportService.zoneId, avTransportService.state);
        }

        @Override
        protected String actionName() {
            return "previous";
        }
    };

    private TransportControl playControl = new TransportControl() {
        @Override
        protected Request buildRequest(RequestFactory actions, AvTransportService avTransportService) {
            return actions.playRequest(avTransportService.zoneId, avTransportService.state);
        }

        @Override
        protected String actionName() {
            return "play";
        }
    };

    private TransportControl pauseControl = new TransportControl() {
        @Override
        protected Request buildRequest(RequestFactory actions, AvTransportService avTransportService) {
            return actions.pauseRequest(avTransportService.zoneId, avTransportService.state);
        }

        @Override
        protected String actionName() {
            return "pause";
        }
    };

    private TransportControl stopControl = new TransportControl() {
        @Override
        protected Request buildRequest(RequestFactory actions, AvTransportService avTransportService) {
            return actions.stopRequest(avTransportService.zoneId, avTransportService.state);
        }

        @Override
        protected String actionName() {
            return "stop";
        }
    };

    private TransportControl nextControl = new TransportControl() {
        @Override
        protected Request buildRequest(RequestFactory actions, AvTransportService avTransportService) {
            return actions.nextRequest(avTransportService.zoneId, avTransportService.state);
        }

        @Override
        protected String actionName() {
            return "next";
        }
    };

    private TransportControl likeControl = new TransportControl() {
        @Override
        protected Request buildRequest(RequestFactory actions, AvTransportService avTransportService) {
            return actions.likeRequest(avTransportService.zoneId, avTransportService.state);
        }

        @Override
        protected String actionName() {
            return "like";
        }
    };

    private TransportControl dislikeControl = new TransportControl() {
        @Override
        protected Request buildRequest(RequestFactory actions, AvTransportService avTransportService) {
            return actions.dislikeRequest(avTransportService.zoneId, avTransportService.state);
        }

        @Override
        protected String actionName() {
            return "dislike";
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On a selected-group change all seven pending callbacks are dropped, so responses for
            // the old zone no longer reach the controls, then onEvent(null) reloads the new zone's
            // state.
            previousControl.cancelPending();
            playControl.cancelPending();
            pauseControl.cancelPending();
            stopControl.cancelPending();
            nextControl.cancelPending();
            likeControl.cancelPending();
            dislikeControl.cancelPending();

            onEvent(null);
        }

    };

    private void setViewVisible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so hidden buttons take no space in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Wraps the raw rating in a QueryResponseEntry and returns its value cast to Integer; an empty
     * string or empty value gives 0, which highlights neither button.
     */
    private int parseRating(String rb) {
        if (!TextUtils.isEmpty(rb)) {
            QueryResponseEntry responseEntry = new QueryResponseEntry(rb);
            if (!TextUtils.isEmpty(responseEntry.getValue())) {
                return (Integer) QueryFactory.getValue(responseEntry);
            }
        }
        return 0;
    }

    private void updateRatingButtons(String rating) {
        if (rating != null) {
            final int value = parseRating(rating);
            // A value of 1 highlights like, -1 highlights dislike, and any other value leaves both
            // unhighlighted.
            ImageUtils.setHighlighted(likeButton, value == 1);
            ImageUtils.setHighlighted(dislikeButton, value == -1);
        }
    }

    @Override
    public void onError() {
        // Failures without a response carry no message, so a fixed text is shown.
        AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, "Failed to execute AV Transport action.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.player_controller, container, false);

        previousButton = rootView.findViewById(R.id.player_previous);
        previousButton.setOnClickListener(previousControl);

        playButton = rootView.findViewById(R.id.player_play);
        playButton.setOnClickListener(playControl);

        pauseButton = rootView.findViewById(R.id.player_pause);
        pauseButton.setOnClickListener(pauseControl);
        // Pause and stop start hidden. With an UNKNOWN state, the applyTransportActions(null) call
        // below then hides every button until an event supplies a known state.
        pauseButton.setVisibility(View.GONE);

        stopButton = rootView.findViewById(R.id.player_stop);
        stopButton.setOnClickListener(stopControl);
        stopButton.setVisibility(View.GONE);

        nextButton = rootView.findViewById(R.id.player_next);
        nextButton.setOnClickListener(nextControl);

        likeButton = rootView.findViewById(R.id.player_like);
        likeButton.setOnClickListener(likeControl);

        dislikeButton = rootView.findViewById(R.id.player_dislike);
        dislikeButton.setOnClickListener(dislikeControl);

        playbackState = PlaybackState.UNKNOWN;
        applyTransportActions((String) null);
        return rootView;
    }

    @Override
    public void onEvent(Event event) {
        Zone zone = NuvoApplication.getInstance().getSelectedZone();
        // With no selected zone nothing changes, including the pending locks.
        if (zone == null) {
            return;
        }
        String transportStateKey = Zone.composeKey(
                "urn:upnp-org:serviceId:AVTransport",
                "TransportState");
        String currentTransportActionsKey = Zone.composeKey(
                "urn:upnp-org:serviceId:AVTransport",
                "CurrentTransportActions");
        String ratingKey = Zone.composeKey(
                "urn:upnp-org:serviceId:AVTransport",
                "X_NUVO_Rating");
        // A null event, from the initial load or a group change, always passes; a real event must
        // concern transport state, transport actions or rating for this zone.
        if ((event != null) && !UpnpEvent.matchesAnyKey(event, zone, transportStateKey, currentTransportActionsKey, ratingKey)) {
            return;
        }
        PlaybackState newState = zone.getTransportState();
        String actions = zone.getTransportActions();
        String rating = zone.getProperties().getString(ratingKey);
        // New actions are applied with the old playback state first, then reapplied below if the
        // state is known.
        if (actions != null) {
            applyTransportActions(actions);
        }
        if (rating != null) {
            updateRatingButtons(rating);
        }
        // An UNKNOWN reading keeps the previous playbackState instead of hiding all buttons.
        if (newState != PlaybackState.UNKNOWN) {
            playbackState = newState;
            applyTransportActions((String) null);
        }
    }

    @Override
    public void onResponse(Response response) {
        if (response instanceof ErrorEvent) {
            ErrorEvent errorEvent = (ErrorEvent) response;
            AlertDialogUtils.showAlertDialog(getActivity(), NuvoAlertDialogBuilder.DialogKind.ERROR, errorEvent.getErrorMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast selects the CommandListener form of addListener, since this object is also a
        // ResponseCallback.
        NuvoApplication.getInstance().getServiceHub().addListener((CommandListener) this);
        // Loads the current state once before any event arrives.
        onEvent(null);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nuvo.selected_group.changed");
        intentFilter.addAction("nuvo.selected_group.available");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, intentFilter);
    }

    /**
     * A null argument keeps the previous can* flags and only re-derives visibility from
     * playbackState.
     */
    public void applyTransportActions(String transportActions) {
        if (transportActions != null) {
            canPlay = TransportAction.containsAction(transportActions, TransportAction.Play);
            canPause = TransportAction.containsAction(transportActions, TransportAction.Pause);
            canStop = TransportAction.containsAction(transportActions, TransportAction.Stop);
            canNext = TransportAction.containsAction(transportActions, TransportAction.Next);
            canPrevious = TransportAction.containsAction(transportActions, TransportAction.Previous);
            canLike = TransportAction.containsAction(transportActions, TransportAction.X_NUVO_Like);
            canDislike = TransportAction.containsAction(transportActions, TransportAction.X_NUVO_Dislike);
        }
        // While playing or transitioning, pause shows when allowed and stop only as a fallback
        // when pause is not. For example, actions allowing Stop but not Pause while PLAYING show
        // stop and hide play and pause.
        switch (playbackState) {
            case PLAYING:
            case TRANSITIONING:
                setViewVisible(playButton, false);
                setViewVisible(pauseButton, canPause);
                setViewVisible(stopButton, !canPause && canStop);
                break;

            case STOPPED:
            case PAUSED_PLAYBACK:
            case NO_MEDIA_PRESENT:
                setViewVisible(playButton, canPlay);
                setViewVisible(pauseButton, false);
                setViewVisible(stopButton, false);
                break;
            // Any other state, including UNKNOWN, hides all seven buttons and returns before the
            // shared updates below.
            default:
                setViewVisible(playButton, false);
                setViewVisible(pauseButton, false);
                setViewVisible(stopButton, false);
                setViewVisible(previousButton, false);
                setViewVisible(nextButton, false);
                setViewVisible(likeButton, false);
                setViewVisible(dislikeButton, false);
                return;
        }
        // Reached only for the two handled state groups, where previous, next, like and dislike
        // simply follow their flags.
        setViewVisible(previousButton, canPrevious);
        setViewVisible(nextButton, canNext);
        setViewVisible(likeButton, canLike);
        setViewVisible(dislikeButton, canDislike);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        NuvoApplication.getInstance().getServiceHub().removeListener(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
    }
}
