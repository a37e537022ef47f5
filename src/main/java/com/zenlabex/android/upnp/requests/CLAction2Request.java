/*
 * Browse request that runs the X_NUVO_Action2 ContentDirectory action on the request's device. The
 * listener fills the action's inputs from the object id, group id and browse context, and turns an
 * error into an ErrorEvent. On success it sends a QueryRequest with any DIDL result, then
 * dispatches returned subscription events. Those events are delayed by 50 ms when the result's
 * creator is a known music service.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;
import android.text.TextUtils;

import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryRequest;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.request.BrowseRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;
import com.zenlabex.android.utils.LogUtils;

public class CLAction2Request extends BrowseRequest {
    private static final String logTag = LogUtils.tagFor(CLAction2Request.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger replyTo) {
        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            @Override
            public void onError(int errorCode, String errorDesc) {
                ErrorEvent event = new ErrorEvent();
                event.setError(CLAction2Request.this, errorCode, errorDesc);
                helper.sendEvent(event, replyTo);
            }
            
            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                action.setArgumentValue("ObjectID", getObjectId());
                action.setArgumentValue("GroupID", getGroupId());
                BrowseContext bc = getBrowseContext();
                // findMenuItem may return null; the context arguments below then go out as empty
                // strings rather than being left unset.
                BrowseContext.Item contextItem = bc.findMenuItem();
                action.setArgumentValue("MetaData", bc.currentItem().getMetaData());
                action.setArgumentValue("ParentMetaData", bc.currentItem().getParentMetaData());
                // Index goes through setIntArgument, so it travels as a decimal string such as
                // "3".
                action.setIntArgument("Index", bc.currentItem().getIndex());
                if (contextItem != null) {
                    action.setArgumentValue("ContextMetaData", contextItem.getMetaData());
                    action.setArgumentValue("ContextParentMetaData", contextItem.getParentMetaData());
                    action.setIntArgument("ContextIndex", contextItem.getIndex());
                } else {
                    action.setArgumentValue("ContextMetaData", "");
                    action.setArgumentValue("ContextParentMetaData", "");
                    // ContextIndex is set as a plain empty string here, since there is no index to
                    // format.
                    action.setArgumentValue("ContextIndex", "");
                }
            }            
            
            @Override
            public void onSuccess(ActionUtility.ActionWrapper action) {
                String result = action.getArgumentValue("Result");
                String events = action.getArgumentValue("Events");
                final boolean sendDelayed;
                // An empty or null Result still produces a QueryRequest, with an empty result, so
                // a successful action answers the caller in both branches.
                if(!TextUtils.isEmpty(result)) {
                    QueryRequest request2 = new QueryRequest();
                    request2.setQueryResult(CLAction2Request.this, getObjectId(), "", result);
                    helper.sendEvent(request2, replyTo);
                    // Parses the result as a response entry and checks its DIDL creator against
                    // the music service catalog; only a match delays event dispatch.
                    sendDelayed = MusicServiceCatalog.isKnownService(DIDLUtils.getCreator(new QueryResponseEntry(result)));
                } else {
                    QueryRequest request2 = new QueryRequest();
                    request2.setQueryResult(CLAction2Request.this, getObjectId(), "", "");
                    helper.sendEvent(request2, replyTo);
                    sendDelayed = false;
                }

                // Events are dispatched only after the query result has been sent. With
                // sendDelayed they run through the helper's handler 50 ms later; otherwise they
                // run immediately on this thread.
                if(!TextUtils.isEmpty(events)) {
                    if(sendDelayed){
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

        // Targets the device named by getUdn, and passes this request along so its id can appear
        // in debug logging.
        util.invokeActionSafely(logTag, helper, getUdn(), "urn:upnp-org:serviceId:ContentDirectory", "X_NUVO_Action2", listener, this);
    }

}
