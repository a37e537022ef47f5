/*
 * Asks the device named by getUdn() to form a group by invoking the ZoneService action
 * GroupCreate, then reports the outcome to the given Messenger through the helper. All the wiring
 * lives in one listener: onSetParameters fills the memberIDs input from GroupMembersJson,
 * onSuccess reads the groupID output, and onError forwards the device's code and message as an
 * ErrorEvent. Each callback sends one response for this request.
 */
package com.zenlabex.android.upnp.requests.groups;

import android.os.Messenger;
import android.text.TextUtils;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.group.GroupIdRequest;
import com.zenlabex.android.service.request.group.GroupMembersJson;
import com.zenlabex.android.service.request.group.GroupRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLGroupCreateRequest extends GroupRequest {
    private final static String TAG = LogUtils.tagFor(GroupRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();

        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent response = new ErrorEvent();
                response.setError(CLGroupCreateRequest.this, code, message);
                helper.sendResponse(response, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                // Members are sent as one JSON string built from this request, not as separate
                // arguments.
                String memberIds = GroupMembersJson.toJson(CLGroupCreateRequest.this);
                actionWrapper.setArgumentValue("memberIDs", memberIds);
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                String groupID = actionWrapper.getArgumentValue("groupID");
                // TextUtils.isEmpty is true for null as well as for an empty string, so a missing
                // groupID output also ends in the -1 error instead of a GroupIdRequest that
                // carries no id.
                if (!TextUtils.isEmpty(groupID)) {
                    GroupIdRequest response = new GroupIdRequest();
                    response.setZoneAndGroup(CLGroupCreateRequest.this, groupID);
                    helper.sendResponse(response, messenger);
                } else {
                    ErrorEvent errorEvent = new ErrorEvent();
                    errorEvent.setError(CLGroupCreateRequest.this, -1, "Invalid response from server!");
                    helper.sendResponse(errorEvent, messenger);
                }
            }
        };

        actionUtility.invokeActionSafely(TAG, helper, getUdn(), "urn:upnp-org:serviceId:ZoneService", "GroupCreate",
                listener, this);
    }
}
