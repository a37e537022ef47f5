/*
 * A LibraryItemCommon row for a top-10 list that shows a rank number and, when the browsed
 * container allows it, a handle image. bind delegates to the superclass, then recomputes the
 * number and sets the handle's visibility. setIndexOffset recomputes the number without rebinding.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class Top10ItemView extends LibraryItemCommon {
    private int indexOffset;
    private final TextView numberView2;
    private final View handleImage;

    public Top10ItemView(Context context) {
        super(context);
        // Both lookups depend on the superclass constructor having inflated top10_item.
        numberView2 = (TextView) findViewById(R.id.top10_number);
        handleImage = findViewById(R.id.item_handle_image);
    }

    private void updateNumber() {
        String serviceTrackNumber = getData() != null ? getData().getTrackNumber() : null;
        // A non-empty track number wins. Otherwise the rank is position + 1 - offset, so position
        // 0 with offset 0 shows "1".
        String trackNumber = TextUtils.isEmpty(serviceTrackNumber) ? Integer.toString(getPosition() + 1 - getIndexOffset()) : serviceTrackNumber;
        numberView2.setText(trackNumber);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.top10_item;
    }

    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry data, int position) {
        super.bind(browseContext, data, position);
        updateNumber();
        // The handle is shown unless the browse context's current item entry is restricted. A null
        // context or null current item passes null to isRestricted.
        boolean showHandle = !DIDLUtils.isRestricted(browseContext != null && browseContext.currentItem() != null ? browseContext.currentItem().getEntry() : null);
        handleImage.setVisibility(showHandle ? View.VISIBLE : View.GONE);
    }

    public int getIndexOffset() {
        return indexOffset;
    }

    public void setIndexOffset(int indexOffset) {
        this.indexOffset = indexOffset;
        updateNumber();
    }

    /**
     * Returns false for the superclass's hasNumberAndArt check.
     */
    @Override
    protected boolean hasNumberAndArt() {
        return false;
    }
}
