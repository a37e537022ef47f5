/*
 * Keeps one static list of system members. loadMembers browses the fixed upnpLocations path on the
 * default zone and gives the raw entries to a listener. updateMembers then turns those entries
 * into members, taking each title from the "string_" field of the entry's JSON value and each item
 * id from its DIDL. Loading does not change the list, so a caller must pass the result to
 * updateMembers.
 */
package com.zenlabex.android;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.ContainerInfo;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;

import org.json.JSONObject;

import us.bridanix.android.R;

public class SystemMembersManager {
    private static final String TAG = LogUtils.tagFor(SystemMembersManager.class);

	/**
	 * The same instance is cleared and refilled in place by updateMembers, so a list returned
	 * earlier by getMembers changes with it.
	 */
	private static ArrayList<ContainerInfo> members = new ArrayList<ContainerInfo>();

    public static ArrayList<ContainerInfo> getMembers() {
		return members;
	}

	public interface MembersListener {
		void onResult(ArrayList<QueryResponseEntry> list);
		void onError(String message);
	}

	/**
	 * The listener gets the entries, not members; call updateMembers with them to refresh
	 * getMembers.
	 */
	public static void loadMembers(final Context context, MembersListener listener) {
		browseMembers(context, listener, "systemMembers:/upnpLocations");
	}

	/**
	 * When the default zone is not complete nothing is sent, no message is shown, and the listener
	 * is never called.
	 */
	private static void browseMembers(final Context context, final MembersListener listener, String path) {
		NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
		Zone zone = NuvoApplication.getInstance().getDefaultZone();
		if (Zone.isComplete(zone)) {
			String zoneId = zone.getConfig().zoneId;
	
			Request request = serviceHub.getRequestFactory().createBrowseRequest(zoneId, path, 0, 0, true, new BrowseContext(path));
			
	    	// The callback is registered before the request is sent so that it is already in place
	    	// when the reply comes.
	    	serviceHub.addCallback(request, new ServiceClient.ResponseCallback() {
				
				@Override
				public void onResponse(Response response) {
					if (response instanceof BrowseResponse) {
						BrowseResponse browseResponse = (BrowseResponse) response;
				    	Cursor contentCursor = browseResponse.queryCursor(NuvoApplication.getInstance());
				    	ArrayList<QueryResponseEntry> list = new ArrayList<QueryResponseEntry>();
				    	// A null cursor still gives the listener an empty list, and the cursor is
				    	// closed once every row has been read.
				    	if (contentCursor != null) {
				    		if (contentCursor.moveToFirst()) {
				    			do {
				    				QueryResponseEntry entry = new QueryResponseEntry(contentCursor);
					    			list.add(entry);
				    			} while (contentCursor.moveToNext());
				    		}
				    		contentCursor.close();
				    	}
				    	if (listener != null) {
				    		listener.onResult(list);
				    	}
					} else if (response instanceof ErrorEvent) {
						if (listener != null) {
							listener.onError(((ErrorEvent) response).getErrorMessage());
						}
					}
				}
				
				@Override
				public void onError() {
					if (listener != null) {
						listener.onError(context.getString(R.string.error_response_no_object));
					}
				}
			});
		    
			serviceHub.sendRequest(request);
		}
	}


	/**
	 * Clearing first means a null list leaves no members at all. Each value must be a JSON object
	 * with a string "string_" field; a missing field, a non-string value or bad JSON throws and is
	 * caught below.
	 */
	public static void updateMembers(ArrayList<QueryResponseEntry> list) {
		members.clear();
		// All members share one browse context rooted at the member-list container.
		BrowseContext browseContext = new BrowseContext(new QueryResponseEntry("systemMembers:/upnpLocations", "", "object.container"));
		if (list != null) {
			for (QueryResponseEntry entry : list) {
				String objectId = entry.getObjectId();
				String title;
				try {
					JSONObject object = new JSONObject(entry.getValue());
					title = (String) object.get("string_");
				} catch (Exception e) {
					String message = "*** Cannot parse NSDK_PATH_ZONE_LIST " + entry.getValue();
					Log.e(TAG, message, e);
					// Skips the unparseable entry. Members already added stay, and later entries
					// are still read.
					continue;
				}
				// The item id comes from the DIDL element x:x_nuvo_itemId.
				String itemId = entry.getDidlObject().getChildText("x:x_nuvo_itemId");
				// Each member combines the shared context, the DIDL item id, the parsed title and
				// the entry's object id.
				ContainerInfo container = new ContainerInfo(browseContext, itemId, title, objectId);
				members.add(container);
			}
		}
	}

}
