/*
 * Response storing one system id string under "System.id" after taking over the request; no getter
 * for it here.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class SystemIdEvent extends Response {
    public void setSystemId(Request request,String system_id){
    	 super.initializeFromRequest(request);
        getBundle().putString("System.id", system_id);
    }



	@Override
	public void onComplete() {
	}
}
