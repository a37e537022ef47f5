/*
 * Base for panels that show a current-time and a duration text. Both texts start as the
 * unavailable placeholder and are replaced through setCurrentTime and setDuration, with the views
 * found in whatever layout the subclass supplies.
 */
package com.zenlabex.android.ui.widgets.player;

import android.content.Context;
import android.widget.TextView;

import us.bridanix.android.R;

public abstract class DynamicTopPanel extends TopPanel {
    private TextView currentTimeView;

    private TextView durationView;

    /**
     * Constructor.
     */
    public DynamicTopPanel(Context context) {
        super(context);

        currentTimeView = (TextView) findViewById(R.id.player_info_current_time);
        setViewText(currentTimeView, context.getString(R.string.player_duration_unavailable));
        durationView = (TextView) findViewById(R.id.player_info_duration);
        setViewText(durationView, context.getString(R.string.player_duration_unavailable));
    }

    /**
     * Only the text is shown here; maximum and current are ignored, and subclasses that drive a
     * progress control use them.
     */
    public void setCurrentTime(CharSequence timeString, int maximum, int current) {
        setViewText(currentTimeView, timeString);
    }

    @Override
    public void setDuration(CharSequence duration) {
        setViewText(durationView, duration);
    }

}
