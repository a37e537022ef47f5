/*
 * Sets the play mode of one player instance by invoking the AVTransport action SetPlayMode on the
 * device named by getUdn(). The listener sends InstanceID and NewPlayMode. The caller receives an
 * ActionCompleteEvent on success or an ErrorEvent with the device's code and message.
 */
package com.zenlabex.android.upnp.requests.media;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SetPlayModeRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLSetPlayModeRequest extends SetPlayModeRequest {
    private static final String TAG = LogUtils.tagFor(CLSetPlayModeRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLSetPlayModeRequest.this, code, message);
                helper.sendResponse(error, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());
                // The mode is sent as the enum constant's name, so renaming a constant changes the
                // string the device receives, and a null mode would throw a NullPointerException
                // here.
                actionWrapper.setArgumentValue("NewPlayMode", getPlayingMode().name());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                Response response = new ActionCompleteEvent();
                response.initializeFromRequest(CLSetPlayModeRequest.this);
                helper.sendResponse(response, messenger);
            }
        };
        ((NuvoService) helper.getService()).getActionUtility().
                invokeActionSafely(TAG, helper, getUdn(), "urn:upnp-org:serviceId:AVTransport",
                        "SetPlayMode", listener, this);
    }
}
