/*
 * Indexed update request that issues X_NUVO_MoveChild. It sends the update id, the index and child
 * metadata, and the target index and metadata. Success produces no reply.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.request.IndexedUpdateRequest;
import com.zenlabex.android.upnp.ActionUtility;

public class CLMoveChildRequest extends IndexedUpdateRequest {

    @Override
    protected String getActionName() {
        return "X_NUVO_MoveChild";
    }
    
    @Override
    protected void onActionSuccess(ServiceHelper helper, Messenger replyTo, ActionUtility.ActionWrapper action) {
        // No response
        
    }
    
    @Override
    protected void prepareArguments(ActionUtility.ActionWrapper action) {
        // Int values are written as decimal strings through setIntArgument.
        action.setIntArgument("UpdateID", getUpdateId());
        action.setIntArgument("Index", getIndex());
        action.setArgumentValue("MetaData", getChildMetadata());
        action.setIntArgument("TargetIndex", getTargetIndex());
        action.setArgumentValue("TargetMetaData", getTargetMetadata());
    }
}
