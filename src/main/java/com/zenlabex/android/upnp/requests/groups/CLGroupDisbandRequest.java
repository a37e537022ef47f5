/*
 * Asks the device named by getUdn() to dissolve the group given by getGroupId() through the
 * ZoneService action GroupDisband, and answers the given Messenger through the helper. The
 * listener sends groupID as the only input. On success it replies with a GroupIdRequest, and on
 * failure it forwards the device's code and message as an ErrorEvent.
 */
package com.zenlabex.android.upnp.requests.groups;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.group.GroupIdRequest;
import com.zenlabex.android.service.request.group.GroupRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLGroupDisbandRequest extends GroupRequest {
    private final static String TAG = LogUtils.tagFor(GroupRequest.class);
    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();

        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent response = new ErrorEvent();
                response.setError(CLGroupDisbandRequest.this, code, message);
                helper.sendResponse(response, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setArgumentValue("groupID", getGroupId());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                GroupIdRequest response = new GroupIdRequest();
                // No output argument is read, so the reply reuses the request's own group id and
                // the caller can match it to the group it asked to disband.
                response.setZoneAndGroup(CLGroupDisbandRequest.this, getGroupId());
                helper.sendResponse(response, messenger);
            }
        };

        actionUtility.invokeActionSafely(TAG, helper, getUdn(), "urn:upnp-org:serviceId:ZoneService", "GroupDisband",
                listener, this);
    }
}
