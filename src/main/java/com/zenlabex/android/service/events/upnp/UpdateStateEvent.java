/*
 * Response holding one update-state string under "Update.state", stored after the request's fields
 * are taken over; getUpdateState returns null if unset.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class UpdateStateEvent extends Response {
    public void setUpdateState(Request request, String Updatestate) {
        super.initializeFromRequest(request);
        getBundle().putString("Update.state", Updatestate);
    }
    public String getUpdateState() {
    	return getBundle().getString("Update.state");
	}



	@Override
	public void onComplete() {
	}
}
