package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.ZoneUdnRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

/**
 * Asks the zone's ZoneService to install the firmware update. The client gets an empty Response
 * on success, or an ErrorEvent on failure.
 */
public class CLInstallFirmwareUpdateRequest extends ZoneUdnRequest {

    private static final String logTag = LogUtils.tagFor(CLInstallFirmwareUpdateRequest.class);
    @Override
    public void process(final ServiceHelper helper, final Messenger replyTo) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int errorCode, String errorDesc) {
                ErrorEvent event = new ErrorEvent();
                event.setError(CLInstallFirmwareUpdateRequest.this, errorCode, errorDesc);
                helper.sendEvent(event, replyTo);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                // No parameters
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                Response response = new Response();
                response.initializeFromRequest(CLInstallFirmwareUpdateRequest.this);
                helper.sendResponse(response, replyTo);
            }
        };
        NuvoService nuvoService = (NuvoService) helper.getService();
        ActionUtility util = nuvoService.getActionUtility();

        util.invokeActionSafely(logTag, helper, getUdn(), "urn:upnp-org:serviceId:ZoneService", "InstallFirmwareUpdate", listener, this);
    }
}
