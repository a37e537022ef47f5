/*
 * Loads media into one player instance on the device named by getUdn(), choosing between two
 * vendor AVTransport actions. process routes container requests to X_NUVO_PlayContainerURI, which
 * also carries a track URI, its metadata and a starting index. All other requests go to
 * X_NUVO_PlayURI, which carries only the current URI and its metadata. Both paths answer the given
 * Messenger the same way: an ActionCompleteEvent on success, and an ErrorEvent with the device's
 * code and message on failure.
 */
package com.zenlabex.android.upnp.requests.media;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ActionCompleteEvent;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.SetPlayURIRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLMediaSetPlayURIRequest extends SetPlayURIRequest {
    private static final String TAG = LogUtils.tagFor(CLMediaSetPlayURIRequest.class);


    /**
     * Used for container requests: besides the container's URI and metadata, it names a track and
     * a starting index.
     */
    private void playContainerUri(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLMediaSetPlayURIRequest.this, code, message);
                helper.sendResponse(error, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());
                actionWrapper.setArgumentValue("CurrentURI", getUri());
                actionWrapper.setArgumentValue("CurrentURIMetaData", getMetadata());
                actionWrapper.setArgumentValue("TrackURI", getTrackUri());
                actionWrapper.setArgumentValue("TrackURIMetaData", getTrackMetadata());
                // StartingIndex is sent as an integer argument, unlike the URI and metadata
                // strings above it.
                actionWrapper.setIntArgument("StartingIndex", getStartingIndex());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                Response response = new ActionCompleteEvent();
                response.initializeFromRequest(CLMediaSetPlayURIRequest.this);
                helper.sendResponse(response, messenger);
            }
        };

        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        actionUtility.invokeActionSafely(TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:AVTransport", "X_NUVO_PlayContainerURI", listener, this);
    }

    /**
     * Used for single items: only InstanceID, CurrentURI and CurrentURIMetaData are sent, and the
     * track fields of the request are ignored.
     */
    private void playUri(final ServiceHelper helper, final Messenger messenger) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int code, String message) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLMediaSetPlayURIRequest.this, code, message);
                helper.sendResponse(error, messenger);
            }

            @Override
            public void onSetParameters(ActionUtility.ActionWrapper actionWrapper) {
                actionWrapper.setIntArgument("InstanceID", getInstance());
                actionWrapper.setArgumentValue("CurrentURI", getUri());
                actionWrapper.setArgumentValue("CurrentURIMetaData", getMetadata());
            }

            @Override
            public void onSuccess(ActionUtility.ActionWrapper actionWrapper) {
                Response response = new ActionCompleteEvent();
                response.initializeFromRequest(CLMediaSetPlayURIRequest.this);
                helper.sendResponse(response, messenger);
            }
        };

        NuvoService service = (NuvoService) helper.getService();
        ActionUtility actionUtility = service.getActionUtility();
        actionUtility.invokeActionSafely(TAG, helper, getUdn(),
                "urn:upnp-org:serviceId:AVTransport", "X_NUVO_PlayURI", listener, this);
    }

    @Override
    public void process(ServiceHelper helper, Messenger messenger) {
        // isContainer() alone picks the action and therefore the argument set. The two private
        // methods differ only in these, so any change to the reply handling must be made in both
        // listeners.
        if (isContainer()) {
            playContainerUri(helper, messenger);
        } else {
            playUri(helper, messenger);
        }
    }
}
