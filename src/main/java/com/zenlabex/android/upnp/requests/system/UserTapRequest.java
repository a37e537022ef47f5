/*
 * Sends a tap action to a zone's ZoneService and replies with the group the device reports. The
 * action name comes from getActionName, so subclasses reuse process and change only the name. A
 * non-empty groupID result gives a GroupIdRequest that ties this zone to that group. Otherwise a
 * plain Response is sent, and action failures produce an ErrorEvent.
 */
package com.zenlabex.android.upnp.requests.system;

import android.os.Messenger;
import android.text.TextUtils;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.service.request.group.GroupIdRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class UserTapRequest extends ZoneRequest {

    ///////////////////////// PUBLIC METHODS ////////////////////////

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {

        ActionUtility.ActionListener actionListener = new ActionUtility.ActionListener() {

            @Override
            public void onError(int code, String reason) {

                ErrorEvent event = new ErrorEvent();
                event.setError(UserTapRequest.this, code, reason);
                helper.sendResponse(event, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                String groupId = action.getArgumentValue("groupID");
                Response response;

                // A missing or empty groupID is still a success; the caller gets a plain Response
                // with no group.
                if (!TextUtils.isEmpty(groupId)) {
                    GroupIdRequest event = new GroupIdRequest();
                    response = event;
                    event.setZoneAndGroup(UserTapRequest.this, groupId);

                } else {
                    response = new Response();
                    response.initializeFromRequest(UserTapRequest.this);
                }
                helper.sendResponse(response, messenger);
            }
        };

        NuvoService service = (NuvoService)helper.getService();
        service.getActionUtility().invokeActionSafely(
                TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:ZoneService",
                getActionName(),
                actionListener,
                this
        );
    }

    /**
     * This is the override point for subclasses; process builds the action name from its result.
     */
    protected String getActionName() {
        return "UserTap";
    }

    ////////////////////////// PRIVATE CONSTANTS /////////////////////////////

    private static final String TAG = LogUtils.tagFor(UserTapRequest.class);
}
