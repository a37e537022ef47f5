/*
 * Response to a zone request that copies the request's zone UDN and a group ID into its own
 * bundle, using the same UDN key as ZoneRequest. onComplete does nothing.
 */
package com.zenlabex.android.service.request.group;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.request.ZoneRequest;

public class GroupIdRequest extends Response {

    public void setZoneAndGroup(ZoneRequest request, String groupId) {
        super.initializeFromRequest(request);
        getBundle().putString("zoneservice.udn", request.getUdn());
        getBundle().putString("group.id", groupId);
    }

    public String getGroupId() {
        return getBundle().getString("group.id");
    }

    @Override
    public void onComplete() {
    }

}
