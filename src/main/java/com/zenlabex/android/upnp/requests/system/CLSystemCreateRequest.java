/*
 * Asks a zone's ZoneService to create a system with SystemCreate, passing the primary gateway MAC
 * stored by setGatewayMac. On success the newSystemID argument goes back to the caller in a
 * SystemInfoEvent. An action failure becomes an ErrorEvent with the device's code and reason.
 */
package com.zenlabex.android.upnp.requests.system;

import android.os.Messenger;
import android.text.TextUtils;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SystemInfoEvent;
import com.zenlabex.android.service.request.ZoneRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLSystemCreateRequest extends ZoneRequest {

    @Override
    public void process(final ServiceHelper helper, final Messenger messengerEvent) {
        ActionUtility.ActionListener actionListener = new ActionUtility.ActionListener() {

            public void onError(int code, String reason) {
                ErrorEvent event = new ErrorEvent();
                event.setError(CLSystemCreateRequest.this, code, reason);
                helper.sendResponse(event, messengerEvent);
            }

            public void onSetParameters(ActionUtility.ActionWrapper action) {
                action.setArgumentValue("primaryGwMac", getGatewayMac());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                String newSystemId = action.getArgumentValue("newSystemID");

                // TextUtils.isEmpty is true for both null and "", so a reply that lacks the id or
                // has it blank gives an ErrorEvent with code -1 instead of a result.
                if (!TextUtils.isEmpty(newSystemId)) {
                    SystemInfoEvent event = new SystemInfoEvent();
                    event.setResult(CLSystemCreateRequest.this, newSystemId);
                    helper.sendResponse(event, messengerEvent);
                } else {
                    ErrorEvent event = new ErrorEvent();
                    event.setError(CLSystemCreateRequest.this, -1, "Invalid response from server!");
                    helper.sendResponse(event, messengerEvent);
                }
            }
        };

        NuvoService service = (NuvoService)helper.getService();
        // Passing this as the request ties the action to this request, and both reply paths name
        // it as their origin.
        service.getActionUtility().invokeActionSafely(
                TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:ZoneService",
                "SystemCreate",
                actionListener,
                this
        );
    }

    /**
     * The MAC is stored under gateway.mac and read back by getGatewayMac while the action is
     * built; the id becomes the target device.
     */
    public void setGatewayMac(String id, String mac) {
        setUdn(id);
        getBundle().putString("gateway.mac", mac);
    }

    public String getGatewayMac() {
        return getBundle().getString("gateway.mac");
    }

    private static final String TAG = LogUtils.tagFor(CLSystemCreateRequest.class);
}
