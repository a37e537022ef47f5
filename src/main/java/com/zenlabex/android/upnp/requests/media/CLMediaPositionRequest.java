/*
 * Polls the playback position of one player instance by invoking the AVTransport action
 * GetPositionInfo on the device named by getUdn(). On success it parses the TrackDuration and
 * RelTime outputs with DurationUtils and sends a PlaybackPositionEvent that carries the udn,
 * instance, position and duration. Failures of the action and failures of parsing both reach the
 * caller as an ErrorEvent.
 */
package com.zenlabex.android.upnp.requests.media;

import android.os.Messenger;
import android.util.Log;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.GetPositionRequest;
import com.zenlabex.android.service.events.upnp.PlaybackPositionEvent;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.DurationUtils;
import com.zenlabex.android.utils.LogUtils;

public class CLMediaPositionRequest extends GetPositionRequest {
    private static final String TAG = LogUtils.tagFor(CLMediaPositionRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent result = new ErrorEvent();
                result.setError(CLMediaPositionRequest.this, code, message);
                helper.sendResponse(result, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                // The code treats -1 from DurationUtils.parseDuration as a value that could not be
                // parsed, for either output.
                long duration = DurationUtils.parseDuration(actionWrapper.getArgumentValue("TrackDuration"));
                long position = DurationUtils.parseDuration(actionWrapper.getArgumentValue("RelTime"));
                Response result;
                // Only when both values fail is the answer an error with code -1. If the device
                // returns a readable RelTime but an unreadable TrackDuration, the event still goes
                // out with that position and a duration of 0.
                if ((duration == -1) && (position == -1)) {
                    ErrorEvent console = new ErrorEvent();
                    console.setError(CLMediaPositionRequest.this, -1, "Error parsing position information");
                    result = console;
                } else {
                    // Only one value could not be parsed: treat the missing one as zero
                    if (duration == -1) {
                        duration = 0;
                    } else if (position == -1) {
                        position = 0;
                    }
                    // The check keeps the string concatenation from running when debug logging for
                    // this tag is off.
                    if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Executed GetPositionInfo: udn=" + getUdn() + ", instance=" + getInstance() + ", position=" + position + ", duration=" + duration);
                    }
                    PlaybackPositionEvent pe = new PlaybackPositionEvent();
                    pe.setPositionInfo(CLMediaPositionRequest.this, getUdn(), getInstance(), position, duration);

                    result = pe;
                }
                // Whichever branch ran, one response is sent for the successful action.
                helper.sendResponse(result, messenger);
            }
        };
        ((NuvoService) helper.getService()).getActionUtility().
                invokeActionSafely(TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:AVTransport", "GetPositionInfo", listener, this);
    }
}
