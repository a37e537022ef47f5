/*
 * Sends a gateways string, stored by setGateways, to a zone's ZoneService as the
 * SystemConfigureGWs action. The caller then gets either an ErrorEvent with the device's code and
 * reason, or a plain Response built from this request. No result arguments are read on success.
 */
package com.zenlabex.android.upnp.requests.system;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLSystemConfigureGwsRequest extends ZoneRequest {

    ///////////////////////// PUBLIC METHODS ////////////////////////

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {

        ActionUtility.ActionListener actionListener = new ActionUtility.ActionListener() {

            @Override
            public void onError(int code, String reason) {

                ErrorEvent event = new ErrorEvent();
                event.setError(CLSystemConfigureGwsRequest.this, code, reason);
                helper.sendResponse(event, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                // The value is read from the bundle when the parameters are set, so setGateways
                // must be called before process; if it never is, the value is null.
                action.setArgumentValue("gateways", getGateways());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                Response event = new Response();
                event.initializeFromRequest(CLSystemConfigureGwsRequest.this);
                helper.sendResponse(event, messenger);
            }
        };

        NuvoService service = (NuvoService)helper.getService();
        service.getActionUtility().invokeActionSafely(
                TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:ZoneService",
                "SystemConfigureGWs",
                actionListener,
                this
        );
    }

    /**
     * Sets the target device and the gateways value together, so one call prepares the request.
     */
    public void setGateways(String udn, String gateways) {
        setUdn(udn);
        getBundle().putString("gateways", gateways);
    }

    public String getGateways() {
        return getBundle().getString("gateways");
    }

    ////////////////////////// PRIVATE CONSTANTS /////////////////////////////

    private static final String TAG = LogUtils.tagFor(CLSystemConfigureGwsRequest.class);
}
