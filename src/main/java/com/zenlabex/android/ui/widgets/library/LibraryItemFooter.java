/*
 * Shows a footer row: bind writes the entry's title into the footer text view, or hides that view
 * when the title is empty. The entry and position are kept only for getData and getPosition. bind
 * needs a non-null entry, since it reads the title directly, and recycle does nothing.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class LibraryItemFooter extends LinearLayout implements LibraryItemBinder {
    private int position = -1;
    private QueryResponseEntry data = null;

    public LibraryItemFooter(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutResource(), this, true);
    }

    private int getLayoutResource() {
        return R.layout.library_footer;
    }

    @Override
    public void recycle() {
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry data, int position) {
        // The tag holds the entry itself, the same as in the other row types.
        setTag(data);
        this.position = position;
        this.data = data;

        String title = data.getTitle();
        TextView footer = (TextView) findViewById(R.id.footer);
        // The footer view is optional in the layout, so a missing one is skipped.
        if (footer != null) {
            if (!TextUtils.isEmpty(title)) {
                footer.setVisibility(View.VISIBLE);
                footer.setText(title);
            } else
                footer.setVisibility(View.GONE);
        }
    }

    public QueryResponseEntry getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }
}
