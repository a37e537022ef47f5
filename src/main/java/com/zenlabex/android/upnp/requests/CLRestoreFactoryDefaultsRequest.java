/*
 * Asks the device identified by the request's udn to run the RestoreFactoryDefaults action of its
 * ZoneService through the service's ActionUtility. The result reaches the caller only through the
 * listener. Success sends a Response initialized from this request, and failure sends an
 * ErrorEvent with the reported error code and description; both go to the same messenger.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.request.DeviceUdnRequest;
import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.NuvoService;
import com.zenlabex.android.utils.LogUtils;

public class CLRestoreFactoryDefaultsRequest extends DeviceUdnRequest {
    
    private static final String logTag = LogUtils.tagFor(CLRestoreFactoryDefaultsRequest.class);

    @Override
    public void process(final ServiceHelper helper, final Messenger messenger) {

        ActionUtility.ActionListener listener = new ActionUtility.ActionListener() {
            
            @Override
            public void onSuccess(ActionUtility.ActionWrapper response) {
                // The Response carries no action output; it is initialized from this request only,
                // to mark the request as done.
                Response helperResponse = new Response();
                helperResponse.initializeFromRequest(CLRestoreFactoryDefaultsRequest.this);
                helper.sendResponse(helperResponse, messenger);
            }
            
            @Override
            public void onSetParameters(ActionUtility.ActionWrapper action) {
                // No parameters
            }
            
            @Override
            public void onError(int errorCode, String errorDescription) {
                ErrorEvent errorEvent = new ErrorEvent(); 
                errorEvent.setError(CLRestoreFactoryDefaultsRequest.this, errorCode, errorDescription);                
                helper.sendEvent(errorEvent, messenger);
            }
        };
        
        NuvoService service = (NuvoService) helper.getService();
        // process sends nothing itself; it returns after invokeActionSafely is called with the
        // listener and this request.
        service.getActionUtility().invokeActionSafely(logTag, helper, getUdn(), "urn:upnp-org:serviceId:ZoneService", "RestoreFactoryDefaults", listener, this);
     
    }    
}
