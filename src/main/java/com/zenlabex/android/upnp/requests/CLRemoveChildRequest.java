/*
 * Index update request that issues X_NUVO_RemoveChild with the update id, index and child metadata
 * as inputs, and sends nothing back on success.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.request.IndexUpdateRequest;
import com.zenlabex.android.upnp.ActionUtility;

public class CLRemoveChildRequest extends IndexUpdateRequest {
    @Override
    protected String getActionName() {
        return "X_NUVO_RemoveChild";
    }

    @Override
    protected void onActionSuccess(ServiceHelper helper, Messenger replyTo, ActionUtility.ActionWrapper action) {
        // No response
        
    }
    
    @Override
    protected void prepareArguments(ActionUtility.ActionWrapper action) {
        // UpdateID and Index go out as decimal strings via setIntArgument.
        action.setIntArgument("UpdateID", getUpdateId());
        action.setIntArgument("Index", getIndex());
        action.setArgumentValue("MetaData", getChildMetadata());
    }
    
}
