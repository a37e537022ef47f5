/*
 * Holds the identity of one browse tab (object id, parent id, title and an icon key) and builds
 * its BrowseContext under a parent context as a container entry. Icon ids are looked up in the
 * application's skin icon map using baseKey.
 */
package com.zenlabex.android.ui.widgets.library;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

/**
 * This class represents the definition of a tab
 */
public class BrowseTab {

    private final BrowseContext browseContext;
    private final String baseKey,parentId,objectId,title;

    public BrowseTab(final BrowseContext parentContext, int ordinal, final String baseKey,
                     final String parentId, final String title, final String objectId) {
        this.baseKey = baseKey;
        this.parentId = parentId;
        this.objectId = objectId;
        this.title = title;

        // The context is built once, so it stays tied to the parentContext and ordinal given at
        // construction.
        browseContext = new BrowseContext(parentContext, new QueryResponseEntry(objectId, parentId, "object.container"), ordinal);
    }



    /**
     * Builds a new container entry from the same ids on each call.
     */
    public QueryResponseEntry toEntry() {
        return new QueryResponseEntry(getObjectId(), getParentId(), "object.container");
    }

    public BrowseContext getBrowseContext() {
        return browseContext;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public int getResourceId() {

        return NuvoApplication.getSkinIconMap().getIconId(baseKey);
    }

    public String getParentId() {return parentId;}

    public int getTabId() {

        int result = NuvoApplication.getSkinIconMap().getIconId(baseKey + "Tab");
        // A skin lookup for baseKey plus "Tab" that returns 0 falls back to the unknown-service
        // icon; getResourceId has no such fallback.
        if (0 == result) {
            result = NuvoApplication.getSkinIconMap().getUnknownServiceIconId();
        }

        return result;
    }

}
