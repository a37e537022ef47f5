/*
 * Base for the player's top panels: each subclass names a layout inflated into this LinearLayout,
 * and implements the setters that push player state in.
 */
package com.zenlabex.android.ui.widgets.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.DidlMetadata;

public abstract class TopPanel extends LinearLayout {

    /**
     * Constructor.
     * 
     * @param context The context in which this layout is loaded.
     */
    public TopPanel(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getLayoutRes runs here, before any subclass field is assigned, so it must return a
        // constant. Attaching to this view lets subclasses find their views with findViewById
        // right after super().
        inflater.inflate(getLayoutRes(), this, true);
    }

    protected abstract int getLayoutRes();

    public abstract void setDuration(CharSequence duration);

    public void setListening(boolean active) {
    }

    /**
     * Skips null views, so a layout lacking one of the ids doesn't fail.
     */
    protected void setViewText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public abstract void setMetadata(DidlMetadata metadata);

    public abstract void setStationDuration(CharSequence duration);

    public abstract void setCurrentTransportActions(String actions);

    public abstract void setTrackNumber(CharSequence currentTrack);
    
    public abstract void setPlayingMode(String status);

}
