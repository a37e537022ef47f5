/*
 * Renders one up-next queue row. The shared library-row binding fills the text, with no track
 * number and no duration shown. The service icon comes from the music service that the entry's
 * DIDL creator names.
 */
package com.zenlabex.android.ui.widgets;

import android.content.Context;

import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.library.BrowseTab;
import com.zenlabex.android.ui.widgets.library.LibraryItemBinder;
import com.zenlabex.android.ui.widgets.library.LibraryItemCommon;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

public class UpNextItem extends LibraryItemCommon implements LibraryItemBinder{

    private CleanImageView imageView;

    public UpNextItem(Context context) {
        super(context);
        imageView = (CleanImageView) findViewById(R.id.item_service_icon);
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.up_next_item;
    }

    @Override
    protected boolean hasNumber()
    {
        return false;
    }

    @Override
    public void bind(BrowseContext browseContext, QueryResponseEntry entry, int pos)
    {
        super.bind(browseContext, entry, pos);
        
        String creator = DIDLUtils.getCreator(getData());
        // When there is no creator, or the layout has no item_service_icon view, the icon is not
        // touched at all.
        if (creator != null && imageView != null)    {
            // Stays 0 when MusicServiceCatalog finds no service for the creator, so an unknown
            // creator passes resource id 0 instead of a service icon.
            int imageRes = 0;
            BrowseTab bt = MusicServiceCatalog.findService(creator);
	        if (bt != null) {
                imageRes = bt.getResourceId();
            }
            imageView.setImageResource (imageRes);    
		}
    }

    @Override
    protected boolean showsDurationText() {
        return false;
    }

}
