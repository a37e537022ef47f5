/*
 * Response carrying an error code, message and timeout flag; setError takes over the request's
 * fields before storing code and message.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;

public class ErrorEvent extends Response {
	
	public ErrorEvent() { }

	public void setError(Request request, int errorCode, String errorMsg) {
        super.initializeFromRequest(request);
		getBundle().putInt("cms.response.error.code", errorCode);
		getBundle().putString("cms.response.error.message", errorMsg);
	}
	
	/**
	 * Independent of setError and may be called before or after it; when never called, isTimeout
	 * reports false.
	 */
	public void setTimeout(boolean isTimeout)
	{
		getBundle().putBoolean("cms.response.error.is_timeout", isTimeout);
	}

	public int getErrorCode() {
		return getBundle().getInt("cms.response.error.code");
	}

	public String getErrorMessage() {
		return getBundle().getString("cms.response.error.message");
	}

    public boolean isTimeout()
    {
        return getBundle().getBoolean("cms.response.error.is_timeout", false);
    }

    /**
     * Only positive codes count as errors: zero, which is also what an unset code reads as, and
     * negative codes give false.
     */
    public boolean hasError() {
	    return getErrorCode() >0;
    }

	@Override
	public void onComplete() {
	}

}
