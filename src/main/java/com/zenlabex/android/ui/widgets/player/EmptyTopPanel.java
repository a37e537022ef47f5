/*
 * Placeholder panel that inflates empty_top_panel and ignores every update: each setter from
 * TopPanel has an empty body, so callers can drive it like any other panel.
 */
package com.zenlabex.android.ui.widgets.player;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.DidlMetadata;

import us.bridanix.android.R;

public class EmptyTopPanel extends TopPanel {

    /**
     * Constructor.
     * 
     * @param context The context in which this layout is loaded.
     */
    public EmptyTopPanel(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        // Read by the TopPanel constructor during inflation, so it returns a fixed id.
        return R.layout.empty_top_panel;
    }

    @Override
    public void setPlayingMode(String status) {

    }

    @Override
    public void setCurrentTransportActions(String actions) {
    }

    @Override
    public void setDuration(CharSequence duration) {

    }

    @Override
    public void setMetadata(DidlMetadata metadata) {

    }

    @Override
    public void setStationDuration(CharSequence duration) {

    }

    @Override
    public void setTrackNumber(CharSequence currentTrack) {

    }
}
