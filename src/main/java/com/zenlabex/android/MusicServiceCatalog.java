/*
 * Keeps one static, sorted list of music-service browse tabs. getServices first rebuilds the list
 * from entries stored in shared preferences, where the DIDL XML of each entry sits under keys
 * "0".."count-1" next to a "service.count" key. updateServices rebuilds the list from entries and
 * can save them back to preferences. addService asks the default zone for the service list and
 * gives the raw entries to a listener, and a reset listener wipes the stored entries.
 */
package com.zenlabex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.library.BrowseTab;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import us.bridanix.android.R;

public class MusicServiceCatalog {
	
	/**
	 * The same instance is cleared and refilled in place, so lists already returned by getServices
	 * change with it.
	 */
	private static ArrayList<BrowseTab> services = new ArrayList<BrowseTab>();

	/**
	 * Titles are matched exactly and case-sensitively by isKnownService.
	 */
	private static final String knownServices[] = {
 		"pandora",
 		"rhapsody",
 		"sirius",
 		"siriusxm2",
 		"tuneIn",
 		"napster",
 		"deezer",
 		"mobile",
 		"iHeart",
	};

	/**
	 * A title's position here is its sort key, and a title not listed sorts after every listed
	 * one.
	 */
	private static final String sortOrder[] = {
		"add_service",
 		"pandora",
 		"sirius",
 		"siriusxm2",
 		"nuvodatabase",
 		"mobile",
 		"top10",
 		"rhapsody",
 		"napster",
 		"deezer",
 		"tuneIn",
 		"iHeart",
 		"spotify",
 		"bluetooth",
 		"lineIn",
 		"dms",
	};

	/**
	 * Keys are service titles, values are skin icon names, and getPlayerResId appends "Player" to
	 * these.
	 */
	private static final Map<String, String> iconBySkin = Collections.unmodifiableMap(new HashMap<String, String>() {{
		put("add_service", "skin:iconAddService");
		put("amazonMusic", "skin:iconAmazonMusic");
		put("bluetooth", "skin:iconBluetooths");
		put("deezer", "skin:iconDeezer");
		put("nuvodatabase", "skin:iconLibrary");
		put("lineIn", "skin:iconLineIns");
		put("mobile", "skin:iconMobile");
		put("napster", "skin:iconNapster");
		put("pandora", "skin:iconPandora");
		put("rhapsody", "skin:iconRhapsody");
		put("sirius", "skin:iconSirius");
		put("siriusxm2", "skin:iconSirius2");
		put("tuneIn", "skin:iconTuneIn");
		put("top10", "skin:iconTop10");
		put("iHeart", "skin:iconIHeart");
		put("spotify", "skin:iconSpotify");
		put("dms", "skin:iconDms");
	}});

	
	/**
	 * Loads only while the list is empty, so when nothing is stored every call reads preferences
	 * again. Missing or empty stored strings are skipped, and flush is false so the entries just
	 * read are not written back.
	 */
	public static ArrayList<BrowseTab> getServices() {
		if (services == null || services.isEmpty()) {
			ArrayList<QueryResponseEntry> list = new ArrayList<QueryResponseEntry>();
			SharedPreferences prefs = NuvoApplication.getInstance().getSharedPreferences("NuVoApplication.services", 0);
			int count = prefs.getInt("service.count", 0);
			for (int i=0; i<count; i++) {
				String didl = prefs.getString(Integer.toString(i), null);
				if (!TextUtils.isEmpty(didl)) {
					list.add(new QueryResponseEntry(didl));
				}
			}			
			updateServices(list, false);
		}
		return services;
	}
	
	public interface ServiceListener {
		public void onResult(ArrayList<QueryResponseEntry> list);
		public void onError(String message);
	}

	/**
	 * Only delivers the browse result to the listener and leaves the catalog unchanged; a caller
	 * can pass the result to replaceServices.
	 */
	public static void addService(final Context context, ServiceListener listener) {
		browseService(context, listener, "/nuvo/musicAddService");
	}

	/**
	 * When the default zone is not complete, it shows a toast and the listener is never called.
	 */
	private static void browseService(final Context context, final ServiceListener listener, String path) {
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
				    	// A null cursor still gives the listener an empty list. The cursor is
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
		} else {
			ToastUtils.showToast(context, R.string.zone_offline_error, Toast.LENGTH_LONG);
		}
	}


	/**
	 * Same as updateServices with flush set, so the new list replaces what is stored.
	 */
	public static void replaceServices(ArrayList<QueryResponseEntry> list) {
		updateServices(list, true);
	}

	/**
	 * A null list leaves the catalog empty and the stored entries untouched. Each tab gets its
	 * index from its place in the incoming list, before sorting, so indices follow input order and
	 * not display order.
	 */
	public static void updateServices(ArrayList<QueryResponseEntry> list, boolean flush) {
		services.clear();
		// Every tab shares one browse context rooted at the add-service container.
		BrowseContext browseContext = new BrowseContext(new QueryResponseEntry("/nuvo/musicAddService", "", "object.container"));
		if (list != null) {
			for (QueryResponseEntry entry : list) {
				String icon = entry.getIconUri();
				String title = entry.getTitle();
				String itemId = entry.getItemId();
				String objectId = entry.getObjectId();
				BrowseTab service = new BrowseTab(browseContext, services.size(), icon, title, itemId, objectId);
				services.add(service);
			}
			
			sortServices(services);
			
			if (flush) {
				SharedPreferences.Editor editor = NuvoApplication.getInstance().getSharedPreferences("NuVoApplication.services", 0).edit();
				// Clearing first removes higher-numbered keys left behind by a longer earlier
				// list; for example, going from 5 entries to 3 would otherwise leave keys "3" and
				// "4".
				editor.clear();
				editor.putInt("service.count", list.size());
				for (int i=0; i<list.size(); i++) {
					editor.putString(Integer.toString(i), list.get(i).getDidlXml());
				}
				editor.commit();
			}			
		}
	}
	
	static {
		 // Registered once, when the class is initialised. A reset clears only the stored entries,
		 // and the list in memory stays until it is next replaced.
		 NuvoApplication.getInstance().addListener(new NuvoApplication.ResetListener() {
			 @Override
			 public void onReset(Context context) {
				SharedPreferences.Editor editor = context.getSharedPreferences("NuVoApplication.services", 0).edit();
				editor.clear();
				editor.commit();
			 }
		 });
	}

	/**
	 * Returns the first tab whose title matches exactly, or null if none does; it may first load
	 * the list from preferences.
	 */
	public static BrowseTab findService(String title) {
		ArrayList<BrowseTab> list = getServices();
		for (BrowseTab service : list) {
			String key = service.getTitle();
			if (TextUtils.equals(title, key)) {
				return service;
			}
		}
		return null;
	}

	private static void sortServices(ArrayList<BrowseTab> list) {
		// Collections.sort is stable, so tabs with equal sort keys, such as several unlisted
		// titles, keep their incoming order. For example, "spotify", "pandora" and "foo" get keys
		// 12, 1 and 16 and end up as pandora, spotify, foo.
		Collections.sort(list, new Comparator<BrowseTab>() {

			@Override
			public int compare(BrowseTab lhs, BrowseTab rhs) {
				String k1 = null;
				String k2 = null;
				// A null tab gets a null title, which sorts to the end like any unlisted title.
				if (lhs!=null) {
					k1 = lhs.getTitle();
				}
				if (rhs!=null) {
					k2 = rhs.getTitle();
				}
				int o1 = getSortIndex(k1);
				int o2 = getSortIndex(k2);
				if (o1 > o2) {
					return 1;
				} else if (o1 < o2) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	private static String getIconSkin(String title) {
		return iconBySkin.get(title);
	}

	/**
	 * For example, "pandora" looks up "skin:iconPandoraPlayer"; a title with no map entry looks up
	 * "nullPlayer".
	 */
	public static int getPlayerResId(String title) {
		String skin = getIconSkin(title) + "Player";
		return NuvoApplication.getSkinIconMap().getIconId(skin);
	}

	/**
	 * A null or empty title is never known.
	 */
	public static boolean isKnownService(String title) {
		if (!TextUtils.isEmpty(title)) {
			for (int i=0; i<knownServices.length; i++) {
				if (TextUtils.equals(title, knownServices[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * For example, "add_service" gives 0 and "dms" gives 15.
	 */
	private static int getSortIndex(String title) {
		if (!TextUtils.isEmpty(title)) {
			for (int i=0; i<sortOrder.length; i++) {
				if (sortOrder[i].equals(title)) {
					return i;
				}
			}
		}
		return sortOrder.length;	// unlisted names sort to the end
	}
	
}
