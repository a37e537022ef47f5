/*
 * Abstract factory through which callers obtain Request objects for each device operation, from
 * discovery and transport control to content browsing, grouping, subscriptions and system tasks.
 * Device commands take the target UDN first, and per-renderer ones add an instance number.
 * createBrowseRequest is the only concrete method: it forwards to queryRequest with a null filter,
 * so the subclass decides what every request actually is.
 */
package com.zenlabex.android.service.events.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.upnp.subscriptions.Subscription;

import java.util.ArrayList;

public abstract class RequestFactory {

	/**
	 * Takes no UDN, unlike the device commands that follow.
	 */
	public abstract Request deviceSearchRequest();
	public abstract Request updateStateRequest(String udn);
	public abstract Request clearChildrenRequest(String udn, String url);
	public abstract Request dislikeRequest(String udn, int instance);
	public abstract Request restoreDefaultsRequest(String udn);
	public abstract Request parseEventsRequest(String udn, String url);
	public abstract Request likeRequest(String udn, int instance);
	public abstract Request wpsPbcRequest(String udn);
	public abstract Request configureGwsRequest(String udn, String url);
	public abstract Request nextRequest(String udn, int instance);
	public abstract Request doubleTapRequest(String udn);
	public abstract Request systemCreateRequest(String udn, String value);
	public abstract Request pauseRequest(String udn, int instance);
	public abstract Request systemJoinRequest(String udn, String value);
	public abstract Request playRequest(String udn, int instance);
	public abstract Request positionRequest(String udn, int instance);
	public abstract Request previousRequest(String udn, int instance);
	public abstract Request stopRequest(String udn, int instance);
	public abstract Request togglePauseRequest(String udn, int instance);
	public abstract Request pauseOrStopRequest(String udn, int instance);

	/**
	 * These two also take no UDN.
	 */
	public abstract Request restartServiceRequest();
	public abstract Request createInstallFirmwareUpdateRequest();
	public abstract Request setPlayUriExtendedRequest(String udn, int instance, String url, String metadata, String url2, String trackuri, int index);
	public abstract Request setPlayUriRequest(String udn, int duration, String uri, String uriMetaData);
	public abstract Request tapRequest(String udn);
	public abstract Request triggerPlayerEventsRequest(String udn, int instance);
	public abstract Request groupDisbandRequest(String udn, String buffer);
	/**
	 * Seek unit comes from SeekRequest.SeekUnit, so callers choose between REL_TIME and TRACK_NR.
	 */
	public abstract Request seekRequest(String udn, int instance, SeekRequest.SeekUnit seekUnit, int seek);
	public abstract Request setPlayModeRequest(String udn, int instance, PlaybackOrder mode);
	/**
	 * Volume and mute are separate factory methods even though SetVolumeRequest can hold both
	 * fields.
	 */
	public abstract Request setVolumeRequest(String udn, int instance, int volume);
	public abstract Request setMuteRequest(String udn, int instance, boolean state);
	public abstract Request moveChildRequest(String udn, String iD, int browseFlag,
			String filter, int startingIndex, String sortCriteria,
			int requestedCount);
	public abstract Request removeChildRequest(String udn, String buffer, int duration,
			String notification, int interval);
	public abstract Request queryIdRequest(String udn, String objectID, String param);
	public abstract Request unsubscribeRequest(String udn, String buffer, Subscription.SubscriptionType subType);
	public abstract Request updateObjectRequest(String udn, String objectID,
			Property<?> first, Property<?> second);
	public abstract Request addChildRequest(String udn, String containerId,
			String filter, int startingIndex, String sortCriteria, int requestedCount);
	public abstract Request groupUpdateRequest(String udn, String objectID,
			ArrayList<String> params);
	/**
	 * Full browse signature with paging by starting index and requested count; filter may be null,
	 * as createBrowseRequest passes it.
	 */
	public abstract Request queryRequest(String udn, String objectID,
			int startingIndex, int requestedCount, String filter,
			boolean refresh, BrowseContext browseContext);
	/**
	 * Example: createBrowseRequest(udn, id, 0, 50, false, ctx) returns queryRequest(udn, id, 0,
	 * 50, null, false, ctx).
	 */
	public Request createBrowseRequest(String udn, String objectID, int startingIndex, int requestedCount, boolean refresh, BrowseContext browseContext) {
		return this.queryRequest(udn, objectID, startingIndex, requestedCount, null, refresh, browseContext);
	}
	
	/**
	 * Takes a query string in place of an object id and paging range.
	 */
	public abstract Request browseRequest(String udn, String query,
			boolean refresh, BrowseContext context);
	public abstract Request groupCreateRequest(String udn, ArrayList<String> params);
	/**
	 * Takes a property name and value along with a browse context.
	 */
	public abstract Request actionRequest(String udn, String property,
			String value, BrowseContext context);

}
