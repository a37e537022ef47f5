/*
 * Changes the volume of one player instance by the amount from getVolumeAdjust(), using the vendor
 * RenderingControl action X_NUVO_AdjustVolume on the device named by getUdn(). It follows
 * CLMediaSetVolumeRequest's argument layout of InstanceID plus the Master channel, but sends
 * VolumeAdjustment instead of DesiredVolume. The caller receives an ActionCompleteEvent on success
 * or an ErrorEvent with the device's code and message.
 */
package com.zenlabex.android.upnp.requests.media;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.BundleVolumeEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLMediaVolumeAdjustRequest extends BundleVolumeEvent {
    private static final String TAG = LogUtils.tagFor(BundleVolumeEvent.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLMediaVolumeAdjustRequest.this, code, message);
                helper.sendResponse(error, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());
                actionWrapper.setArgumentValue("Channel", "Master");
                // The adjustment is passed through unchanged as an integer, and no range check is
                // made here.
                actionWrapper.setIntArgument("VolumeAdjustment", getVolumeAdjust());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                // The reply only marks the action complete; the resulting volume is not read from
                // the device here.
                Response response = new ActionCompleteEvent();
                response.initializeFromRequest(CLMediaVolumeAdjustRequest.this);
                helper.sendResponse(response, messenger);
            }
        };

        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        actionUtility.invokeActionSafely(TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:RenderingControl",
                "X_NUVO_AdjustVolume", listener, this);
    }
}
