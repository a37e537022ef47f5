/*
 * Shows a heading row whose text view takes the entry's title and is disabled when the entry is
 * deemphasized. The progress bar is looked up again on each bind and always hidden there. bind
 * needs a non-null entry and a header view in the layout, since neither is checked. recycle does
 * nothing.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class LibraryItemHeader extends LinearLayout implements LibraryItemBinder {
    private ProgressBar progressBar;
    private int position = -1;
    private QueryResponseEntry data = null;

    public LibraryItemHeader(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.library_header, this, true);
    }

    /**
     * Does nothing when the layout has no progress bar; hiding uses GONE, so the bar takes no
     * space.
     */
    private void setProgress(boolean display) {
        if (progressBar != null) {
            progressBar.setVisibility(display ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void recycle() {
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry data, int position) {
        this.position = position;
        this.data = data;
        setTag(data);

        TextView header = (TextView) findViewById(R.id.header);
        header.setText(data.getTitle());
        // Deemphasized entries show a disabled header.
        header.setEnabled(!data.isDeemphasized());

        progressBar = (ProgressBar) findViewById(R.id.header_progress);
        setProgress(false);
    }

    public QueryResponseEntry getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }
}
