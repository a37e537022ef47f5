package com.zenlabex.android.service.request;

import com.zenlabex.android.upnp.requests.content.BrowseContext;

public abstract class BrowseRequest extends ZoneRequest {
    /**
     * Object ID to browse.
     * 
     * @param udn
     *            UDN of the zone service
     * @param objectId
     *            ID of object to browse
     * @param groupId
     *            ID of the group
     * @param browseContext
     *            context of the browse
     */
    public void setBrowseParams(String udn, String objectId, String groupId, BrowseContext browseContext) {

        // The UDN goes in first through ZoneRequest.setUdn, which also runs initialize(), so the
        // browse keys are written after it.
        super.setUdn(udn);

        getBundle().putString("object.id", objectId);
        getBundle().putString("group.id", groupId);
        getBundle().putParcelable("browseContext", browseContext);
    }

    /**
     * Returns null when setBrowseParams was never called on this request.
     */
    public BrowseContext getBrowseContext() {
        return (BrowseContext) getBundle().getParcelable("browseContext");
    }

    public String getGroupId() {
        return getBundle().getString("group.id");
    }

    public String getObjectId() {
        return getBundle().getString("object.id");
    }
}
