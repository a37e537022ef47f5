/*
 * Sets either the mute state or the absolute volume of one player instance through the
 * RenderingControl service on the device named by getUdn(). hasMuting() decides between the
 * SetMute and SetVolume actions and, in the listener, between the DesiredMute and DesiredVolume
 * inputs. Both actions also carry InstanceID and the Master channel, and the caller receives an
 * ActionCompleteEvent on success or an ErrorEvent with the device's code and message.
 */
package com.zenlabex.android.upnp.requests.media;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SetVolumeRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLMediaSetVolumeRequest extends SetVolumeRequest {
    private final static String TAG = LogUtils.tagFor(CLMediaSetVolumeRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLMediaSetVolumeRequest.this, code, message);
                helper.sendResponse(error, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());
                // Only the Master channel is addressed, so per-channel volume or mute cannot be
                // set through this request.
                actionWrapper.setArgumentValue("Channel", "Master");
                // hasMuting() selects the mode, while isMuting() holds the desired state. That state
                // is sent as "true" or "false".
                if (hasMuting()) {
                    actionWrapper.setArgumentValue("DesiredMute", Boolean.toString(isMuting()));
                } else {
                    // The volume goes out as an integer argument taken unchanged from getVolume(),
                    // with no range check here.
                    actionWrapper.setIntArgument("DesiredVolume", getVolume());
                }
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                // The reply does not echo the new volume or mute state; it only marks the action
                // complete.
                Response response = new ActionCompleteEvent();
                response.initializeFromRequest(CLMediaSetVolumeRequest.this);
                helper.sendResponse(response, messenger);
            }
        };

        // This uses the same hasMuting() test as onSetParameters, so the action name and its
        // arguments always agree.
        String action = hasMuting() ? "SetMute" : "SetVolume";
        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        // RenderingControl, not AVTransport, is the service used for both actions.
        actionUtility.invokeActionSafely(TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:RenderingControl",
                action, listener, this);
    }
}
