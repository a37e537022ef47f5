/*
 * ActionUtility implementation that hands UPnP actions to the PlatinumService behind a
 * ServiceHelper. Both invoke methods take the same path. First, when debug logging is on, they
 * write a line naming the action, the request id and the current thread. Then they queue the
 * action with the device UDN, service id and listener.
 */
package com.zenlabex.android.upnp.platinum;

import android.util.Log;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

/**
 * Invokes UPnP actions through the PlatinumService of the given helper.
 */

public class PlatinumUtility implements ActionUtility {
    /**
     * Tagged with NuvoService rather than this class, so these debug lines share that tag.
     */
    private final static String logTag =  LogUtils.tagFor(NuvoService.class);
    /**
     * Builds the trailing part of the debug line. On a thread named main with no request it
     * returns ", thread=main"; with a request it also appends ", request=" and the request id.
     */
    private static String describeRequest(Request req){
        StringBuffer buf = new StringBuffer(", thread=");
        buf.append(Thread.currentThread().getName());
        if(req != null) {
            buf.append(", request=");
            buf.append(req.getId());
        }
        return buf.toString();
    }
    public PlatinumUtility(){

    }

    @Override
    public void invokeAction(final String logTag,
                             final ServiceHelper helper,
                             final String uDN,
                             final String serviceId,
                             final String actionName,
                             final ActionListener listener,
                             final Request request) {
        // Same semantics as invokeActionSafely
        invokeActionSafely(logTag, helper, uDN, serviceId, actionName, listener, request);
    }

    @Override
    public void invokeActionSafely(final String logTag,
                                   final ServiceHelper helper,
                                   final String uDN,
                                   final String serviceId,
                                   final String actionName,
                                   final ActionListener listener,
                                   final Request request) {
        // The cast requires the helper's service to be a PlatinumService; any other type throws
        // ClassCastException.
        PlatinumService service = (PlatinumService)helper.getService();
        if(LogUtils.isLoggable(PlatinumUtility.logTag, Log.DEBUG)){
            StringBuilder dbg = null;
            // With a request, the id appears twice in the line: once after "req=" and again from
            // describeRequest.
            if(request != null) {
                dbg = new StringBuilder();
                dbg.append("Starting ");
                dbg.append(actionName);
                dbg.append(", req=");
                dbg.append(request.getId());
            } else {
                dbg = new StringBuilder();
                dbg.append("Starting ");
                dbg.append(actionName);
            }
            Log.d(PlatinumUtility.logTag, dbg.append(describeRequest(request)).toString());
        }

        service.queueAction(uDN, serviceId, actionName, listener);
    }
}
