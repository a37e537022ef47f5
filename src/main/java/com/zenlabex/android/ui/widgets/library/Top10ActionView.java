/*
 * A LibraryItemAction row for a top-10 list that shows a rank number in the top10_action layout.
 * After each bind, and whenever the offset changes, the number is recomputed from the entry's
 * track number or from the list position.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class Top10ActionView extends LibraryItemAction {
    private int indexOffset = 0;
    private final TextView numberView;

    public Top10ActionView(Context context) {
        super(context);
        // The superclass constructor inflates getLayoutResource, so top10_number exists by the
        // time this lookup runs.
        numberView = (TextView) findViewById(R.id.top10_number);
    }

    private void updateNumber() {
        String serviceTrackNumber = getData() != null ? getData().getTrackNumber() : null;
        // A non-empty track number from the entry is shown as given. Otherwise the rank is
        // position + 1 - offset, so position 5 with offset 2 shows "4".
        String trackNumber = TextUtils.isEmpty(serviceTrackNumber) ? Integer.toString(getPosition() + 1 - getIndexOffset()) : serviceTrackNumber;
        numberView.setText(trackNumber);
    }

    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry data, int position) {
        super.bind(browseContext, data, position);
        updateNumber();
    }

    public int getIndexOffset() {
        return indexOffset;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.top10_action;
    }

    public void setIndexOffset(int indexOffset) {
        this.indexOffset = indexOffset;
        updateNumber();
    }
}
