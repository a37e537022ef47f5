/*
 * Header bar for the now-playing list that adds repeat and shuffle toggles for the selected zone.
 * A click reads the zone's current play mode from its properties, flips one flag and sends a
 * SetPlayMode request through setPlayMode. In code, the buttons' checked and enabled states are
 * set only in onEvent, from the zone's CurrentTransportActions and CurrentPlayMode properties. The
 * header listens to the service hub only while attached, and onAttachedToWindow calls
 * onEvent(null) to sync once. bind must run before the header is attached, since it looks up the
 * buttons that onEvent uses.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.PlaybackOrder;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.TransportAction;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.ui.widgets.library.ContainerDetailsBar;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

import com.zenlabex.android.debug.check.Assertions;
import us.bridanix.android.R;

public class NowPlayingHeader extends ContainerDetailsBar implements ServiceClient.CommandListener {

    private View nowPlayingLabel;
    private ToggleButton shuffleButton;
    private ToggleButton repeatButton;

    /**
     * Property keys for the AVTransport state variables this header watches, built with
     * Zone.composeKey from service id and variable name. onEvent reads both keys, and the toggle
     * methods read the play-mode key.
     */
    private static final String currentTransportActions = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "CurrentTransportActions");
    private static final String currentPlayMode = Zone.composeKey("urn:upnp-org:serviceId:AVTransport", "CurrentPlayMode");

    public NowPlayingHeader(Context context) {
        super(context);
    }

    @Override
    protected boolean hasContextMenu() { return true; }

    @Override
    protected int getLayoutRes() {
        return R.layout.now_playing_header;
    }

    @Override
    protected Zone getZoneForMenu() {
        return NuvoApplication.getInstance().getSelectedZone();
    }

    /**
     * The button's own checked state is not changed here. onEvent sets it from the play mode the
     * zone reports back. Failures arrive as an ErrorEvent response and are shown as an error
     * dialog, and onError is ignored.
     */
    private void setPlayMode(Zone zone, PlaybackOrder playbackOrder) {
        // send the SetPlayMode UPNP message to the currently selected zone
        Assertions.assertNotNull(zone);
        // The zone's AVTransport status supplies the zoneId and state that go into the request.
        final AvTransportService avt = zone.getStatus();

        final NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
        final Request req = client.getRequestFactory().setPlayModeRequest(avt.zoneId, avt.state, playbackOrder);
        client.addCallback(req, new ServiceClient.ResponseCallback() {

            @Override
            public void onError() {
            }

            @Override
            public void onResponse(Response response) {
                if (response instanceof ErrorEvent) {
                    ErrorEvent errorEvent = (ErrorEvent) response;
                    AlertDialogUtils.showAlertDialog(
                            getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, errorEvent.getErrorMessage());
                }
            }

        });
        // The callback is attached to req before the request is sent, so it is already registered
        // when the reply comes back.
        client.sendRequest(req);
    }

    private void alignButtons() {
        // Vertically centre the shuffle and repeat buttons on the Now Playing label
        nowPlayingLabel.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so the label and the button each report their
        // natural size.
        int nowPlayingHeight = nowPlayingLabel.getMeasuredHeight();
        repeatButton.measure(0, 0);
        // Example: a 48 px label and a 32 px button give margin 8, and a top margin of 8 paired
        // with a bottom margin of -8 moves the button down 8 px without changing the height it
        // takes. A button taller than the label gives a negative margin, which moves the button
        // up.
        int margin = (nowPlayingHeight - repeatButton.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams paramsRepeat = (RelativeLayout.LayoutParams)repeatButton.getLayoutParams();
        paramsRepeat.setMargins(0, margin, 0, -margin);
        repeatButton.setLayoutParams(paramsRepeat);
        // Only the repeat button is measured; the shuffle button gets the same margin.
        RelativeLayout.LayoutParams paramsShuffle = (RelativeLayout.LayoutParams)shuffleButton.getLayoutParams();
        paramsShuffle.setMargins(0, margin, 0, -margin);
        shuffleButton.setLayoutParams(paramsShuffle);
    }

    /**
     * Inverts the repeat flag and keeps shuffle as the zone reports it, so a zone with repeat on
     * and shuffle off gets a request for both off. Does nothing when no zone is selected.
     */
    private void toggleRepeat() {
        Zone sel = NuvoApplication.getInstance().getSelectedZone();
        if (sel == null)
            return;

        String playMode = sel.getProperties().getString(currentPlayMode);
        PlaybackOrder cur = PlaybackOrder.fromName(playMode);
        setPlayMode(sel, PlaybackOrder.fromFlags(!cur.isRepeat(), cur.isShuffle()));
    }

    /**
     * Same as toggleRepeat, but the shuffle flag is inverted instead.
     */
    private void toggleShuffle() {
        Zone sel = NuvoApplication.getInstance().getSelectedZone();
        if (sel == null)
            return;

        String playMode = sel.getProperties().getString(currentPlayMode);
        PlaybackOrder cur = PlaybackOrder.fromName(playMode);
        setPlayMode(sel, PlaybackOrder.fromFlags(cur.isRepeat(), !cur.isShuffle()));
    }

    @Override
    public void onEvent(Event event) {
        Zone zone = NuvoApplication.getInstance().getSelectedZone();
        // Refreshes when no zone is selected, when called with a null event from
        // onAttachedToWindow, or when the event touches either watched key of the selected zone.
        // All other events are ignored. With no zone, both strings are empty.
        if (zone == null || event == null || UpnpEvent.matchesAnyKey(event, zone, currentTransportActions, currentPlayMode)) {
            String gotTransportActions = (zone != null) ? zone.getProperties().getString(currentTransportActions) : "";
            String gotPlayMode = (zone != null) ? zone.getProperties().getString(currentPlayMode) : "";

            // Each button is enabled only while the zone's transport actions list its X_NUVO
            // action, and a disabled button is drawn at half opacity.
            if (TransportAction.containsAction(gotTransportActions, TransportAction.X_NUVO_Repeat)) {
                repeatButton.setEnabled(true);
                repeatButton.setAlpha(1.0f);
            } else {
                repeatButton.setEnabled(false);
                repeatButton.setAlpha(0.5f);
            }
            if (TransportAction.containsAction(gotTransportActions, TransportAction.X_NUVO_Shuffle)) {
                shuffleButton.setEnabled(true);
                shuffleButton.setAlpha(1.0f);
            } else {
                shuffleButton.setEnabled(false);
                shuffleButton.setAlpha(0.5f);
            }

            // Checked states follow the reported play mode, which overrides whatever the
            // ToggleButton's own click toggle set.
            PlaybackOrder cur = PlaybackOrder.fromName(gotPlayMode);
            repeatButton.setChecked(cur.isRepeat());
            shuffleButton.setChecked(cur.isShuffle());
        }
    }

    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry rootEntry, int totalMatches, boolean ignoreRootItem) {

        // The view lookups and click listeners are redone on every bind, and the new listeners
        // replace any set earlier.
        super.bind(browseContext, rootEntry, totalMatches, ignoreRootItem);

        nowPlayingLabel = findViewById(R.id.now_playing_label);

        shuffleButton = (ToggleButton)findViewById(R.id.button_shuffle);
        repeatButton = (ToggleButton)findViewById(R.id.button_repeat);

        repeatButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                toggleRepeat();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                toggleShuffle();
            }
        });

        // The button alignment is skipped when isLyriqBuild() returns true.
        if (!NuvoApplication.getInstance().isLyriqBuild()) {
            alignButtons();
        }

        // Supplies full-width, wrap-content params only when none have been set.
        if (getLayoutParams() == null)
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering and then calling onEvent(null) syncs the buttons with the zone's current
        // properties instead of waiting for the next change event.
        NuvoApplication.getInstance().getServiceHub().addListener(this);
        onEvent(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering stops events from reaching a detached header.
        NuvoApplication.getInstance().getServiceHub().removeListener(this);
    }

}
