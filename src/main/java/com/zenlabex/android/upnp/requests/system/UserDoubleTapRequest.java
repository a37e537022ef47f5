/*
 * Same as UserTapRequest, but sends the UserDoubleTap action.
 */
package com.zenlabex.android.upnp.requests.system;

public class UserDoubleTapRequest extends UserTapRequest {

    @Override
    protected String getActionName() {
        return "UserDoubleTap";
    }
}
