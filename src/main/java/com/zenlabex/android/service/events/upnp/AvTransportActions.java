package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.control.params.Parameter;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;

import java.util.ArrayList;

/**
 * Request factory; overloads differ only in argument types, so each new variant needs a distinct
 * parameter type list.
 */
public abstract class AvTransportActions {

	public abstract Request createActionRequest();
	public abstract Request createActionRequest(String udn);
	public abstract Request createActionRequest(String udn, String url);
	public abstract Request createActionRequest(String udn, int instance);
	public abstract Request createActionRequest2(String udn);
	public abstract Request createActionRequest2(String udn, String url);
	public abstract Request createActionRequest2(String udn, int instance);
	public abstract Request createActionRequest3(String udn);
	public abstract Request createActionRequest3(String udn, String url);
	public abstract Request createActionRequest3(String udn, int instance);
	public abstract Request createServiceRequest(String udn);
	public abstract Request createServiceRequest(String udn, String value);
	public abstract Request createServiceRequest(String udn, int instance);
	public abstract Request createControlRequest(String udn, String value);
	public abstract Request createControlRequest(String udn, int instance);
	public abstract Request createTransportRequest(String udn, int instance);
	public abstract Request createRenderingRequest(String udn, int instance);
	public abstract Request createPlaybackRequest(String udn, int instance);
	public abstract Request createPlayerRequest(String udn, int instance);
	public abstract Request createInstanceRequest(String udn, int instance);

	public abstract Request createRequest();
	public abstract Request createRequest(String udn, int instance, String url, String metadata, String url2, String trackuri, int index);
	public abstract Request createRequest(String udn, int duration, String uri, String uriMetaData);
	public abstract Request createRequest(String udn);
	public abstract Request createRequest(String udn, int instance);
	/**
	 * This (String, String) signature is already taken; the other two-string variants use the
	 * names createServiceRequest and createControlRequest.
	 */
	public abstract Request createRequest(String udn, String buffer);
	public abstract Request createRequest(String udn, int instance, SeekRequest.SeekUnit seekUnit, int seek);
	public abstract Request createRequest(String udn, int instance, PlaybackOrder mode);
	public abstract Request createRequest(String udn, int instance, int volume);
	public abstract Request createRequest(String udn, int instance, boolean state);
	public abstract Request createRequest(String udn, String iD, int browseFlag,
			String filter, int startingIndex, String sortCriteria,
			int requestedCount);
	public abstract Request createRequest(String udn, String buffer, int duration,
			String notification, int interval);
	public abstract Request createRequest(String udn, String objectID, String param);
	public abstract Request createRequest(String udn, String buffer, Subscription.SubscriptionType subType);
	public abstract Request createRequest(String udn, String objectID,
			Parameter<?> first, Parameter<?> second);
	public abstract Request createRequest(String udn, String containerId,
			String filter, int startingIndex, String sortCriteria, int requestedCount);
	public abstract Request createRequest(String udn, String objectID,
			ArrayList<String> params);
	/**
	 * Full browse variant; the six-argument overload below delegates here with a null filter.
	 */
	public abstract Request createBrowseRequest(String udn, String objectID,
			int startingIndex, int requestedCount, String filter,
			boolean refresh, BrowseContext browseContext);
	/**
	 * Passes a null filter, leaving the subclass to decide what no filter means.
	 */
	public Request createBrowseRequest(String udn, String objectID, int startingIndex, int requestedCount, boolean refresh, BrowseContext browseContext) {
		return this.createBrowseRequest(udn, objectID, startingIndex, requestedCount, null, refresh, browseContext);
	}
	
	/**
	 * Same udn, String, boolean, BrowseContext shape as above minus paging, so calls are told
	 * apart by argument count and types only.
	 */
	public abstract Request createBrowseRequest(String udn, String query,
			boolean refresh, BrowseContext context);
	public abstract Request createRequest(String udn, ArrayList<String> params);
	public abstract Request createBrowseRequest(String udn, String property,
			String value, BrowseContext context);

}
