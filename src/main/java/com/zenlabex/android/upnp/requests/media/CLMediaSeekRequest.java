/*
 * Moves playback of one player instance by invoking the AVTransport action Seek on the device
 * named by getUdn(). The seek mode from the request decides both the Unit argument and how the
 * Target position is written. The caller receives an ActionCompleteEvent on success or an
 * ErrorEvent with the device's code and message.
 */
package com.zenlabex.android.upnp.requests.media;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SeekRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLMediaSeekRequest extends SeekRequest {
    private static final String TAG = LogUtils.tagFor(SeekRequest.class);

    /**
     * Splits a count of seconds into hours, minutes and seconds with two-digit padding, so 3725
     * gives "01:02:05". Hours are not wrapped at 24, so 360000 gives "100:00:00".
     */
    private String formatTime(int seconds) {
        int hr = seconds / 3600;
        int min = (seconds % 3600) / 60;
        int sec = seconds % 60;
        return String.format("%02d:%02d:%02d", hr, min, sec);
    }

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLMediaSeekRequest.this, code, message);
                helper.sendResponse(error, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());

                SeekUnit unit = getSeekMode();
                // The enum constant's name is sent as written, so constant names must match the
                // unit strings the device accepts.
                actionWrapper.setArgumentValue("Unit", unit.name());
                if (unit == SeekUnit.REL_TIME) {
                    actionWrapper.setArgumentValue("Target", formatTime(getPosition()));
                } else {
                    // Other units send the position as a plain integer, with no time formatting.
                    actionWrapper.setIntArgument("Target", getPosition());
                }
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                Response response = new ActionCompleteEvent();
                response.initializeFromRequest(CLMediaSeekRequest.this);
                helper.sendResponse(response, messenger);
            }
        };

        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        actionUtility.invokeActionSafely(TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:AVTransport", "Seek", listener, this);
    }
}
