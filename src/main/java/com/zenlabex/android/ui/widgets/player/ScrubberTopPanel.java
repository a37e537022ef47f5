/*
 * Extends the radio panel with repeat and shuffle toggles and a track-number label. Together the
 * two toggles encode one of four play orders. setPlayingMode sets them from a status string, and a
 * click on either reads both through getCurrentPlayingMode and sends that order to the local zone.
 * The track label is shown only when it has text.
 */
package com.zenlabex.android.ui.widgets.player;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.service.events.upnp.PlaybackOrder;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class ScrubberTopPanel extends RadioTopPanel {

    private static final String TAG                        = LogUtils.tagFor(ScrubberTopPanel.class);

    private TextView            trackNumberView;
    private ToggleButton        repeatToggle;
    private ToggleButton        shuffleToggle;
    /**
     * Both toggles share one action, because the order sent depends on the pair of states, not on
     * which toggle was tapped.
     */
    private final View.OnClickListener repeatListener     = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            sendPlayingMode();
        }
    };

    private final View.OnClickListener shuffleListener    = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            sendPlayingMode();
        }
    };

    /**
     * Constructor.
     */
    public ScrubberTopPanel(Context context) {
        super(context);

        // Hidden until setTrackNumber receives non-empty text.
        trackNumberView = (TextView) findViewById(R.id.player_info_track_number);
        trackNumberView.setVisibility(View.GONE);

        repeatToggle = (ToggleButton) findViewById(R.id.player_info_repeat);
        repeatToggle.setVisibility(View.VISIBLE);
        repeatToggle.setOnClickListener(repeatListener);

        shuffleToggle = (ToggleButton) findViewById(R.id.player_info_shuffle);
        shuffleToggle.setVisibility(View.VISIBLE);
        shuffleToggle.setOnClickListener(shuffleListener);
    }

    /**
     * Nothing is sent when the local zone is incomplete. No response callback is added, so the
     * toggles keep the user's choice until a later setPlayingMode call overwrites them.
     */
    public void sendPlayingMode() {

        PlaybackOrder playbackMode = getCurrentPlayingMode();

        Zone zone = NuvoApplication.getInstance().getLocalZone();

        if (Zone.isComplete(zone)) {
            final ServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();

            AvTransportService atService = zone.getStatus();
            RequestFactory actions = NuvoApplication.getInstance().getServiceHub().getRequestFactory();
            Request request = actions.setPlayModeRequest(atService.zoneId, atService.state, playbackMode);
            serviceClient.sendRequest(request);
        }

    }

    @Override
    public void setPlayingMode(String status) {

        // A null or empty status leaves the toggles unchanged, as does any unrecognised value at
        // the end of the chain. setChecked does not fire the click listeners, so applying a status
        // here sends nothing back.
        if (TextUtils.isEmpty(status)) {
            return;
        }

        if (status.equals(PlaybackOrder.NORMAL.name())) {
            shuffleToggle.setChecked(false);
            repeatToggle.setChecked(false);
        } else if (status.equals(PlaybackOrder.SHUFFLE.name())) {
            shuffleToggle.setChecked(true);
            repeatToggle.setChecked(false);
        } else if (status.equals(PlaybackOrder.REPEAT_ALL.name())) {
            shuffleToggle.setChecked(false);
            repeatToggle.setChecked(true);
        } else if (status.equals(PlaybackOrder.X_NUVO_SHUFFLE_REPEAT_ALL.name())) {
            shuffleToggle.setChecked(true);
            repeatToggle.setChecked(true);
        } else {
            return;
        }

    }

    /**
     * ToggleButton flips its checked state before the click listener runs, so this sees the new
     * state. Example: with shuffle on, a tap on repeat leaves both checked, so
     * X_NUVO_SHUFFLE_REPEAT_ALL is sent.
     */
    public PlaybackOrder getCurrentPlayingMode() {
        if (!shuffleToggle.isChecked() && !repeatToggle.isChecked()) {
            return PlaybackOrder.NORMAL;
        } else if (!shuffleToggle.isChecked() && repeatToggle.isChecked()) {
            return PlaybackOrder.REPEAT_ALL;
        } else if (shuffleToggle.isChecked() && !repeatToggle.isChecked()) {
            return PlaybackOrder.SHUFFLE;
        } else if (shuffleToggle.isChecked() && repeatToggle.isChecked()) {
            return PlaybackOrder.X_NUVO_SHUFFLE_REPEAT_ALL;
        } else {
            return null;
        }
    }

    @Override
    public void setMetadata(DidlMetadata metadata) {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.scrubber_top_panel;
    }

    @Override
    public void setStationDuration(CharSequence duration) {

    }

    @Override
    public void setTrackNumber(CharSequence currentTrack) {
        // currentTrack must not be null, since its length decides visibility: an empty string
        // hides the label.
        setViewText(trackNumberView, currentTrack);
        trackNumberView.setVisibility(currentTrack.length() == 0 ? View.GONE : View.VISIBLE);
    }

}
