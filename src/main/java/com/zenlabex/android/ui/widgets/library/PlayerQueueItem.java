/*
 * A queue row that reuses LibraryItemCommon's layout and binding unchanged. The only difference is
 * that the description text is limited to a single line.
 */
package com.zenlabex.android.ui.widgets.library;

import android.content.Context;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class PlayerQueueItem extends LibraryItemCommon {
    public PlayerQueueItem(Context context) {
        super(context);

        // Works because the superclass constructor has already inflated a layout that contains
        // item_description.
        TextView desc = (TextView)findViewById( R.id.item_description );
        desc.setSingleLine();
    }

    @Override
    public void bind( BrowseContext browseContext, QueryResponseEntry data, int position) {
        super.bind( browseContext, data, position);
    }

}
