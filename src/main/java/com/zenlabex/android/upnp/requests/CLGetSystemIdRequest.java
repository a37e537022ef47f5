/*
 * Zone request that calls GetSystemId on the device's GatewayConfig1 service with no inputs. The
 * listener turns a failure into an ErrorEvent. A success becomes a SystemIdEvent carrying the
 * gatewaySystemId output. Both events go to the reply messenger.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SystemIdEvent;
import com.zenlabex.android.service.request.BaseZoneRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLGetSystemIdRequest extends BaseZoneRequest {
    private static final String logTag = LogUtils.tagFor(CLGetSystemIdRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger replyTo) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int errorCode, String errorDesc) {
                ErrorEvent event = new ErrorEvent();
                event.setError(CLGetSystemIdRequest.this, errorCode, errorDesc);
                helper.sendEvent(event, replyTo);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                // No parameters
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                // Whatever getArgumentValue returns, including null or an empty string, is
                // forwarded unchanged; no check is made here.
                String gatewaySystemId = action.getArgumentValue("gatewaySystemId");
                SystemIdEvent event = new SystemIdEvent();
                event.setSystemId(CLGetSystemIdRequest.this, gatewaySystemId);
                helper.sendEvent(event, replyTo);
            }
        };
        // The helper's service must be a NuvoService, since the cast fails otherwise. That service
        // supplies the ActionUtility that invokes the action.
        NuvoService nuvoService = (NuvoService) helper.getService();
        ActionUtility util = nuvoService.getActionUtility();

        util.invokeActionSafely(logTag, helper, getUdn(), "urn:nuvotechnologies-com:serviceId:GatewayConfig1", "GetSystemId", listener, this);
    }

}
