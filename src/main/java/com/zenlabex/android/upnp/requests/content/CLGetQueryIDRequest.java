/*
 * Asks a media server's ContentDirectory service, through its X_NUVO_GetQueryID action, for a
 * result id that matches this request's object id and query, and reports the outcome to the
 * requesting messenger. The anonymous listener fills in the two arguments when the action is
 * built, then turns the reply into either a UpnpSearchEvent carrying the id or an ErrorEvent.
 */
package com.zenlabex.android.upnp.requests.content;

import android.os.Messenger;
import android.text.TextUtils;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.BrowseQuery;
import com.zenlabex.android.service.events.upnp.UpnpSearchEvent;
import com.zenlabex.android.upnp.ActionUtility.ActionListener;
import com.zenlabex.android.upnp.ActionUtility.ActionWrapper;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLGetQueryIDRequest extends BrowseQuery {
    private static final String TAG = LogUtils.tagFor(BrowseQuery.class);
    
    @Override
    public void process(final ServiceHelper service, final Messenger dest) {

        ActionListener listener = new ActionListener() {

            @Override
            public void onSuccess(ActionWrapper action) {
                String resultId = action.getArgumentValue("ResultID");
                // A missing or empty ResultID goes through the same onError path as a failed call,
                // with code -1, so the caller never receives a search event without an id.
                if (TextUtils.isEmpty(resultId)) {
                    String err = "Invalid response from server: resultId=" + resultId;
                    onError(-1, err);
                }
                else {
                    UpnpSearchEvent response = new UpnpSearchEvent();
                    response.setSearchResult(CLGetQueryIDRequest.this, getObjectId(), getQuery(), resultId);
                    service.sendEvent(response, dest);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                ErrorEvent error = new ErrorEvent();
                error.setError(CLGetQueryIDRequest.this, errorCode, errorMessage);
                service.sendEvent(error, dest);                
            }

            @Override
            public void onSetParameters(ActionWrapper action) {
                action.setArgumentValue("ObjectID", getObjectId());
                action.setArgumentValue("Query", getQuery());                
            }
            
        };

        NuvoService nuvoService = (NuvoService) service.getService();
        // invokeActionSafely drives the listener: onSetParameters fills in the arguments before
        // sending, then onSuccess or onError runs with the reply.
        nuvoService.getActionUtility().invokeActionSafely(TAG, service, getUdn(),
                "urn:upnp-org:serviceId:ContentDirectory", "X_NUVO_GetQueryID",
                listener, this);
    }

}
