/*
 * Runs a named AVTransport action on the device named by getUdn(), sending only the instance id
 * and, where the action declares it, a speed. The action name travels in the request bundle:
 * setActionName stores it, and process reads it back through getActionName when it calls
 * invokeActionSafely. On success the caller receives an ActionCompleteEvent built from this
 * request, and on failure an ErrorEvent.
 */
package com.zenlabex.android.upnp.requests.media;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.BundleEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLMediaActionRequest extends BundleEvent {
    private static final String TAG = LogUtils.tagFor(CLMediaActionRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLMediaActionRequest.this, code, message);
                helper.sendResponse(error, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());
                // Speed is filled only when the chosen action declares that input. One class
                // therefore serves actions that take it, such as Play in the UPnP AVTransport
                // service, and actions that do not, always at normal speed "1".
                if (actionWrapper.hasInputParam("Speed")) {
                    actionWrapper.setArgumentValue("Speed", "1");
                }
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                Response response = new ActionCompleteEvent();
                response.initializeFromRequest(CLMediaActionRequest.this);
                helper.sendResponse(response, messenger);
            }
        };

        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        actionUtility.invokeActionSafely(TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:AVTransport",
                getActionName(), listener, this);
    }

    /**
     * Must be called before process. Otherwise getActionName returns null and no action name
     * reaches invokeActionSafely.
     */
    public void setActionName(String udn, int instanceId, String name) {
        super.setInstance(udn, instanceId);
        // getActionName reads the same bundle key, so a change to the key must be made in both
        // places.
        getBundle().putString("upnp.action_name", name);
    }

    protected String getActionName() {
        return getBundle().getString("upnp.action_name");
    }
}
