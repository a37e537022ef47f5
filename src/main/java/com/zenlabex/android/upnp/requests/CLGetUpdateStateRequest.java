/*
 * Zone request that calls GetUpdateState on the device's ZoneService with no inputs. The listener
 * turns a failure into an ErrorEvent. A success becomes an UpdateStateEvent carrying the
 * UpdateState output. Both events go to the reply messenger.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.UpdateStateEvent;
import com.zenlabex.android.service.request.ZoneUdnRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLGetUpdateStateRequest extends ZoneUdnRequest {

    private static final String logTag = LogUtils.tagFor(CLGetUpdateStateRequest.class);
    @Override
    public void process(final ServiceHelper helper, final Messenger replyTo) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int errorCode, String errorDesc) {
                ErrorEvent event = new ErrorEvent();
                event.setError(CLGetUpdateStateRequest.this, errorCode, errorDesc);
                helper.sendEvent(event, replyTo);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                // No parameters
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                // The string from getArgumentValue is forwarded as is, including null or empty,
                // without parsing or validation here.
                String updateState = action.getArgumentValue("UpdateState");
                UpdateStateEvent event = new UpdateStateEvent();
                event.setUpdateState(CLGetUpdateStateRequest.this, updateState);
                helper.sendEvent(event, replyTo);
            }
        };
        // The helper's service must be a NuvoService, since the cast fails otherwise. That service
        // supplies the ActionUtility that invokes the action.
        NuvoService nuvoService = (NuvoService) helper.getService();
        ActionUtility util = nuvoService.getActionUtility();

        util.invokeActionSafely(logTag, helper, getUdn(), "urn:upnp-org:serviceId:ZoneService", "GetUpdateState", listener, this);
    }
}
