/*
 * Response to a BrowseQuery: copies object id and query under the same keys BrowseQuery uses, plus
 * a result id; only the result id has a getter here.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Response;

public class UpnpSearchEvent extends Response {

	public UpnpSearchEvent() {
	}

	public void setSearchResult(BrowseQuery request, String objectId,
			String query, String resultId) {
		super.initializeFromRequest(request);
		getBundle().putString("object_id", objectId);
		getBundle().putString("query", query);
		getBundle().putString("resultId", resultId);
	}

	public String getResultId() {
		return getBundle().getString("resultId");
	}

	@Override
	public void onComplete() {
	}

}
