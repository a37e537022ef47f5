/*
 * Abstract zone request carrying a browse target: the UDN goes through ZoneRequest.setUdn, while
 * the object id and query string sit in the bundle for their getters.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.request.ZoneRequest;

public abstract class BrowseQuery extends ZoneRequest
{
	public void setObjectAndQuery(String udn, String objectId, String query)
	{
		super.setUdn(udn);
		getBundle().putString("object_id", objectId);
		getBundle().putString("query", query);
	}

	public String getObjectId()
	{
		return getBundle().getString("object_id");
	}

	public String getQuery()
	{
		return getBundle().getString("query");
	}

}
