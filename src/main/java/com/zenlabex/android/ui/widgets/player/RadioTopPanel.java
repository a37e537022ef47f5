/*
 * Seek-bar playback panel for the local zone. While listening, it receives poller updates through
 * onPosition and shows them only when the zone is playing or paused and no drag is in progress.
 * During a drag, the shared ZoneSeekListener writes the time texts itself and sends the seek on
 * release. setCurrentTransportActions decides whether dragging is allowed by showing or hiding the
 * thumb and swapping the touch listener.
 */
package com.zenlabex.android.ui.widgets.player;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.MediaPositionPoller;
import com.zenlabex.android.service.events.upnp.DidlMetadata;
import com.zenlabex.android.service.events.upnp.PlaybackState;
import com.zenlabex.android.service.events.upnp.TransportAction;
import com.zenlabex.android.ui.widgets.BoundsTouchListener;
import com.zenlabex.android.utils.DurationUtils;
import com.zenlabex.android.zones.Zone;

import us.bridanix.android.R;

public class RadioTopPanel extends DynamicTopPanel implements MediaPositionPoller.PositionListener {

    private SeekBar scrubber;
    private Drawable thumb;
    private View.OnTouchListener boundsTouchListener;

    /**
     * During a user drag this writes the texts straight through DynamicTopPanel, skipping this
     * class's overrides, which drop updates while tracking. Example: max 300 and progress 120 give
     * formatDuration(120), and a remaining of 180 is passed to formatNegativeDuration.
     */
    private final ZoneSeekListener seekListener = new ZoneSeekListener() {
        @Override
        protected Zone getZone() {
            return NuvoApplication.getInstance().getLocalZone();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                RadioTopPanel.super.setCurrentTime(DurationUtils.formatDuration(progress),
                                                          seekBar.getMax(), progress);
                int remaining = seekBar.getMax() - progress;
                RadioTopPanel.super.setDuration(DurationUtils.formatNegativeDuration(remaining));
            }
        }
    };

    /**
     * Constructor.
     */
    public RadioTopPanel(Context context) {
        super(context);

        scrubber = (SeekBar) findViewById(R.id.player_info_scrubber);
        scrubber.setVisibility(View.VISIBLE);
        // A zero maximum keeps the bar empty until the first position update sets the track
        // length.
        scrubber.setMax(0);
        thumb = context.getResources().getDrawable(R.drawable.progress_track_seeker);
        thumb = thumb.mutate();    // mutate so alpha changes stay local to this drawable
        scrubber.setThumb(thumb);
        scrubber.setProgressDrawable(getResources().getDrawable(R.drawable.nuvo_seekbar));
        scrubber.setOnSeekBarChangeListener(seekListener);
        // The listener is kept in a field so setCurrentTransportActions can restore it. It is
        // given the thumb's bounds with a slop of 20, and it reports touch disabled while a drag
        // is being tracked.
        scrubber.setOnTouchListener(boundsTouchListener = new BoundsTouchListener() {
            @Override
            public int getSlop() {
                return 20;
            }

            @Override
            public Rect getBounds() {
                return thumb.getBounds();
            }

            @Override
            public boolean isTouchDisabled() {
                return seekListener.isTracking();
            }
        });
    }

    /**
     * True only when no drag is in progress, the local zone is complete, and its transport state
     * is PLAYING or PAUSED_PLAYBACK. Otherwise time updates leave the views as they are, which at
     * first means the unavailable placeholder.
     */
    private boolean isPlaybackActive() {
        boolean active = false;
        if (!seekListener.isTracking()) {
            Zone zone = NuvoApplication.getInstance().getLocalZone();
            if (Zone.isComplete(zone)) {
                PlaybackState state = zone.getTransportState();
                if ((state == PlaybackState.PAUSED_PLAYBACK) || (state == PlaybackState.PLAYING)) {
                    active = true;
                }
            }
        }
        return active;
    }

    @Override
    public void onPosition(long relTime, long absTime, long trackDuration, String currentTime,
                           String elapsedTime, String totalTime, boolean hasList) {
        setDuration(totalTime);
        setCurrentTime(currentTime, (int) trackDuration, (int) relTime);
    }

    @Override
    public void setPlayingMode(String status) {

    }

    @Override
    public void setCurrentTransportActions(String actions) {
        // A plain substring test on the action list. A null list, or one without the
        // X_NUVO_SeekRelTime name, disables scrubbing: the thumb is hidden through alpha 0 and
        // every touch is swallowed.
        boolean allowScrubbing = (actions != null) && actions.contains(TransportAction.X_NUVO_SeekRelTime.name());
        if (allowScrubbing) {
            thumb.setAlpha(255);
            // The bounds-limited listener set in the constructor is restored.
            scrubber.setOnTouchListener(boundsTouchListener);
        }
        else {
            thumb.setAlpha(0);
            scrubber.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume touches so the scrubber cannot be moved
                    return true;
                }
            });
        }
    }

    @Override
    public void setCurrentTime(CharSequence timeString, int maximum, int current) {
        if (isPlaybackActive()) {
            super.setCurrentTime(timeString, maximum, current);
            // Max is set before progress so the SeekBar doesn't clamp the new position against the
            // old maximum.
            scrubber.setMax(maximum);
            scrubber.setProgress(current);
        }
    }

    @Override
    public void setDuration(CharSequence duration) {
        if (isPlaybackActive()) {
            super.setDuration(duration);
        }
    }

    @Override
    public void setMetadata(DidlMetadata metadata) {

    }

    @Override
    public void setListening(boolean active) {
        // onPosition fires only between setListening(true) and setListening(false), as these add
        // this panel to the poller and remove it.
        super.setListening(active);
        if (active) {
            NuvoApplication.getInstance().getPositionPoller().addListener(this);
        }
        else {
            NuvoApplication.getInstance().getPositionPoller().removeListener(this);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.radio_top_panel;
    }

    @Override
    public void setStationDuration(CharSequence duration) {

    }

    @Override
    public void setTrackNumber(CharSequence currentTrack) {

    }

}
