/*
 * Replaces a group's membership by invoking the ZoneService action GroupMemberSetGroup on the
 * device named by getUdn(), then answers the given Messenger. The listener sends both the group id
 * and the member list. The reply is either a GroupIdRequest or an ErrorEvent holding the device's
 * code and message.
 */
package com.zenlabex.android.upnp.requests.groups;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.group.GroupIdRequest;
import com.zenlabex.android.service.request.group.GroupMembersJson;
import com.zenlabex.android.service.request.group.GroupRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLGroupUpdateRequest extends GroupRequest {
    private final static String TAG = LogUtils.tagFor(GroupRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();

        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent response = new ErrorEvent();
                response.setError(CLGroupUpdateRequest.this, code, message);
                helper.sendResponse(response, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setArgumentValue("groupID", getGroupId());
                // Members go out as one JSON string built from this request, in the same format
                // CLGroupCreateRequest sends.
                String memberIds = GroupMembersJson.toJson(CLGroupUpdateRequest.this);
                actionWrapper.setArgumentValue("memberIDs", memberIds);
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                GroupIdRequest response = new GroupIdRequest();
                // The group id in the reply is the one that was sent, since no output argument is
                // read on success.
                response.setZoneAndGroup(CLGroupUpdateRequest.this, getGroupId());
                helper.sendResponse(response, messenger);
            }
        };

        actionUtility.invokeActionSafely(TAG, helper, getUdn(), "urn:upnp-org:serviceId:ZoneService", "GroupMemberSetGroup",
                listener, this);
    }
}
