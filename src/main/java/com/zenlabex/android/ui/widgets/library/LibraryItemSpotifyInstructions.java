/*
 * A fixed instruction panel shown as a library row. The panel text is set once when the view is
 * built: the layout is inflated and the fourth instruction's string is passed through
 * StringUtils2.withImageSpans before being set. bind and recycle do nothing, so every row built
 * from this class shows the same content whatever entry it is given.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.StringUtils2;

import us.bridanix.android.R;

public class LibraryItemSpotifyInstructions extends LinearLayout implements LibraryItemBinder {

    public LibraryItemSpotifyInstructions(Context context) {
        super(context);
        setup();
    }

    public LibraryItemSpotifyInstructions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.spotify_instructions, this, true);

        // Requires the inflated layout to contain instructions_4; otherwise the setText call below
        // throws.
        TextView instructions4 = (TextView) findViewById(R.id.instructions_4);
        instructions4.setText(StringUtils2.withImageSpans(getContext().getString(R.string.spotify_instructions_4)));
    }

    @Override
    public void recycle() {

    }

    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry data, int position) {

    }

    /**
     * Returns the view id, which this class never sets itself.
     */
    public int getPosition() {
        return getId();
    }
}
