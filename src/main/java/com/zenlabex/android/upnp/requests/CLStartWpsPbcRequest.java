/*
 * Invokes the StartWpsPbc action of the GatewayConfig1 service on the device whose udn this
 * request holds, using the same listener pattern as the factory-defaults request. Success replies
 * with a Response initialized from this request, and failure replies with an ErrorEvent holding
 * the error code and description. The action takes no input arguments, so onSetParameters adds
 * none.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.ZoneOnlyRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLStartWpsPbcRequest extends ZoneOnlyRequest {
    
    private static final String logTag = LogUtils.tagFor(CLStartWpsPbcRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {

        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            
            @Override
            public void onSuccess(ActionUtility.ActionWrapper response) {
                Response helperResponse = new Response();
                helperResponse.initializeFromRequest(CLStartWpsPbcRequest.this);
                helper.sendResponse(helperResponse, messenger);
            }
            
            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                // No parameters
            }
            
            @Override
            public void onError(int errorCode, String errorDescription) {
                ErrorEvent errorEvent = new ErrorEvent(); 
                errorEvent.setError(CLStartWpsPbcRequest.this, errorCode, errorDescription);                
                helper.sendEvent(errorEvent, messenger);
            }
        };
        
        NuvoService service = (NuvoService) helper.getService();
        // Unlike the ZoneService used for factory defaults, this service id is in a vendor urn
        // namespace. The only reply to messenger comes from the listener callbacks.
        service.getActionUtility().invokeActionSafely(logTag, helper, getUdn(), "urn:nuvotechnologies-com:serviceId:GatewayConfig1", "StartWpsPbc", listener, this);
    }
}
