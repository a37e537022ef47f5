/*
 * Metadata update request that issues X_NUVO_AddChild with the child metadata, the target index
 * and metadata, and the update id. Success sends nothing back to the caller.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.request.MetadataUpdateRequest;
import com.zenlabex.android.upnp.ActionUtility;

public class CLAddChildRequest extends MetadataUpdateRequest {

    @Override
    protected String getActionName() {
        return "X_NUVO_AddChild";
    }
    
    @Override
    protected void onActionSuccess(ServiceHelper helper, Messenger replyTo, ActionUtility.ActionWrapper action) {
        // No response
        
    }
    
    @Override
    protected void prepareArguments(ActionUtility.ActionWrapper action) {
        // Int inputs go through setIntArgument as decimal strings; the metadata fields are passed
        // as given.
        action.setArgumentValue("MetaData", getChildMetadata());
        action.setIntArgument("TargetIndex", getTargetIndex());
        action.setArgumentValue("TargetMetaData", getTargetMetadata());
        action.setIntArgument("UpdateID", getUpdateId());
    }
}
