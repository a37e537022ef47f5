/*
 * Object-id request that runs the X_NUVO_Action ContentDirectory action with the object id as its
 * only input. On success it reports one of three outcomes as a QueryRequest: a DIDL result, a
 * result id, or neither. It then dispatches any returned subscription events, possibly 50 ms later
 * on the helper's handler. Errors become an ErrorEvent.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;
import android.text.TextUtils;

import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.request.ObjectIdRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;
import com.zenlabex.android.utils.LogUtils;

import us.bridanix.android.adm1.LyriqPathUtil;

public class CLActionRequest extends ObjectIdRequest {
    private static final String logTag = LogUtils.tagFor(CLActionRequest.class);
    @Override
    public void process(final ServiceHelper helper, final Messenger replyTo) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int errorCode, String errorDesc) {
                ErrorEvent event = new ErrorEvent();
                event.setError(CLActionRequest.this, errorCode, errorDesc);
                helper.sendEvent(event, replyTo);
            }
            
            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                action.setArgumentValue("ObjectID", getObjectId());
            }
            
            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                String resultId = action.getArgumentValue("ResultID");
                String result = action.getArgumentValue("Result");
                String events = action.getArgumentValue("Events");
                final boolean sendDelayed;
                // Result takes precedence over ResultID: when both are present, only the result is
                // reported and ResultID is dropped.
                if(!TextUtils.isEmpty(result)) {
                    QueryRequest request = new QueryRequest();
                    request.setQueryResult(CLActionRequest.this, getObjectId(), "", result);
                    helper.sendEvent(request, replyTo);
                    // The delay applies when the result's DIDL creator is a known music service.
                    sendDelayed = MusicServiceCatalog.isKnownService(DIDLUtils.getCreator(new QueryResponseEntry(result)));
                } else if(!TextUtils.isEmpty(resultId)) {
                    QueryRequest request = new QueryRequest();
                    request.setQueryResult(CLActionRequest.this, getObjectId(), resultId, "");
                    helper.sendEvent(request, replyTo);
                    // For a result id, the delay applies only in a Lyriq build and only when the
                    // requested object id is a Lyriq path.
                    sendDelayed = NuvoApplication.getInstance().isLyriqBuild()
                                  && LyriqPathUtil.isLyriqPath(getObjectId());
                } else {
                    // When neither output is present, an empty QueryRequest still answers the
                    // request, and events are never delayed.
                    QueryRequest request = new QueryRequest();
                    request.setQueryResult(CLActionRequest.this, getObjectId(), "", "");
                    helper.sendEvent(request, replyTo);
                    sendDelayed = false;
                }
                if(!TextUtils.isEmpty(events)) {
                    if(sendDelayed){
                        // Runs event dispatch on the helper's handler 50 ms later instead of right
                        // away on the current thread.
                        helper.getHandler().postDelayed(new Runnable(){
                            public void run(){
                                SubscriptionQueue.dispatchEvents(getUdn(), events, helper);
                            }
                        }, 50);
                    } else {
                        SubscriptionQueue.dispatchEvents(getUdn(), events, helper);
                    }
                }
            }
        };
        NuvoService nuvoService = (NuvoService) helper.getService();
        ActionUtility util = nuvoService.getActionUtility();

        // This request is passed along so the utility can include its id in debug logging.
        util.invokeActionSafely(logTag, helper, getUdn(), "urn:upnp-org:serviceId:ContentDirectory", "X_NUVO_Action", listener, this);
    }
}
