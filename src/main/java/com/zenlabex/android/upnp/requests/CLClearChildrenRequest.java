/*
 * Container request whose action is X_NUVO_ClearChildren; it sends no input arguments and reports
 * nothing on success.
 */
package com.zenlabex.android.upnp.requests;

import android.os.Messenger;

import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.request.ContainerSetRequest;
import com.zenlabex.android.upnp.ActionUtility;

public class CLClearChildrenRequest extends ContainerSetRequest {
    @Override
    protected String getActionName() {
        return "X_NUVO_ClearChildren";
    }

    @Override
    protected void prepareArguments(ActionUtility.ActionWrapper action) {
        // No arguments
    }

    @Override
    protected void onActionSuccess(ServiceHelper helper, Messenger replyTo, ActionUtility.ActionWrapper action) {
        // No output
    }
}
