/*
 * Contract for row views that the list adapter fills with an entry and later recycles on refresh.
 */
package com.zenlabex.android.ui.widgets.library;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

public interface LibraryItemBinder {

    public void bind(final BrowseContext context, final QueryResponseEntry entry, int position);

    public void recycle();

}
