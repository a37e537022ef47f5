/*
 * Joins a zone to an existing system with the ZoneService SystemJoin action, sending the system id
 * stored by setSystemId. The reply's newSystemID argument is checked. A non-empty value goes back
 * in a SystemInfoEvent, while a null or empty one becomes an ErrorEvent with code -1. An action
 * failure becomes an ErrorEvent carrying the device's code and reason. Every path sends exactly
 * one response to the caller's messenger.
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

public class CLSystemJoinRequest extends ZoneRequest {

    ///////////////////////// PUBLIC METHODS ////////////////////////

    @Override
    public void process(final ServiceHelper helper, final Messenger messengerEvent) {

        ActionUtility.ActionListener actionListener =
                new ActionUtility.ActionListener() {

                    @Override
                    public void onError(int code, String reason) {

                        ErrorEvent errorEvent = new ErrorEvent();
                        errorEvent.setError(CLSystemJoinRequest.this, code, reason);

                        helper.sendResponse(errorEvent, messengerEvent);
                    }

                    @Override
                    public void onSetParameters(ActionUtility.ActionWrapper action) {
                        // Read from the bundle at send time, so setSystemId must come first;
                        // otherwise null is sent.
                        action.setArgumentValue("systemID",  getSystemId());
                    }

                    @Override
                    public void onSuccess(ActionUtility.ActionWrapper action) {
                        // The result is taken from the device's newSystemID reply rather than from
                        // the id that was sent.
                        String systemId = action.getArgumentValue("newSystemID");

                        // For example, a reply with newSystemID "" goes to the else branch below
                        // and the caller gets code -1.
                        if (!TextUtils.isEmpty(systemId)) {

                            SystemInfoEvent systemInfoEvent = new SystemInfoEvent();
                            systemInfoEvent.setResult(CLSystemJoinRequest.this, systemId);

                            helper.sendResponse(systemInfoEvent, messengerEvent);

                        } else {

                            ErrorEvent errorEvent = new ErrorEvent();
                            errorEvent.setError(
                                    CLSystemJoinRequest.this,
                                    -1,
                                    "Invalid response from server!"
                            );

                            helper.sendResponse(errorEvent, messengerEvent);
                        }
                    }
                };

        NuvoService service = (NuvoService)helper.getService();
        // The udn set by setSystemId selects which zone receives the action.
        service.getActionUtility().invokeActionSafely(
                TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:ZoneService",
                "SystemJoin",
                actionListener,
                this
        );
    }

    /**
     * Stores the target device and the system id in one call, under the bundle key systemId.
     */
    public void setSystemId(String udn, String systemId) {
        setUdn(udn);
        getBundle().putString("systemId", systemId);
    }

    public String getSystemId() {
        return getBundle().getString("systemId");
    }

    ////////////////////////// PRIVATE CONSTANTS /////////////////////////////

    private static final String TAG = LogUtils.tagFor(CLSystemJoinRequest.class);
}
