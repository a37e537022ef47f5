/*
 * Response holding one result string, stored after the request's fields are taken over and
 * returned by getResult, null if never set.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class SystemInfoEvent extends Response{
    public void setResult(Request request, String result) {
        super.initializeFromRequest(request);
        getBundle().putString("result", result);
    }

    public String getResult() { return getBundle().getString("result");}

	@Override
	public void onComplete() {
	}

}
