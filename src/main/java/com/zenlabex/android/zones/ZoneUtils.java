/*
 * Static helpers that carry a zone between screens through the "zone.id" extra, recognise zone
 * devices and special browse entries, and send zone requests through the application's service
 * hub. Each request helper first checks Zone.isComplete, builds a request with the hub's
 * RequestFactory, registers a callback for it and then sends it. ZoneIconAdapter browses a zone's
 * device icons, retrying while the zone is incomplete or the query fails, until a time limit
 * passes.
 */
package com.zenlabex.android.zones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.service.property.UpdateObjectResponse;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.ui.widgets.ProgressiveBrowseAdapter;
import com.zenlabex.android.ui.widgets.ZoneIconView;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ToastUtils;

import us.bridanix.android.R;

public class ZoneUtils {
	public interface Completion {
		void onComplete();
	}

	/**
	 * Browse adapter over the "/nuvo/deviceIcons" entries of one zone. It wraps the supplied
	 * callback so failures turn into timed retries, and marks one row as selected.
	 */
	public static class ZoneIconAdapter extends ProgressiveBrowseAdapter {
		private int selectedPosition = AdapterView.INVALID_POSITION;
		private Handler handler = new Handler();
		/**
		 * Each retry reloads from the adapter's zone field, not from a value captured when the
		 * task was made.
		 */
		private Runnable retryTask = new Runnable() {

			@Override
			public void run() {
				loadIcon(zone);

			}
		};
		/**
		 * Failures and ErrorEvent replies lead to another retry; any other reply goes to the
		 * callback held by the superclass, if one is set.
		 */
		private ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {

			@Override
			public void onError() {
				scheduleRetry(zone);
			}

			@Override
			public void onResponse(Response response) {
				if (response instanceof ErrorEvent) {
					scheduleRetry(zone);
				} else {
					if (ZoneIconAdapter.super.getCallback() != null)
						ZoneIconAdapter.super.getCallback().onResponse(response);
				}
			}
		};
		/**
		 * Retries are measured from construction, not from the last attempt, so the limit covers
		 * the whole loading time.
		 */
		private long startTime;
		private Zone zone;

		public ZoneIconAdapter(Context context, Zone zone,
				ServiceClient.ResponseCallback executeCallback) {
			// createIconQuery is static because nothing tied to the instance can be used while the
			// superclass constructor argument list is being built.
			super(context, null, createIconQuery(), executeCallback);
			this.zone = zone;
			this.startTime = System.currentTimeMillis();
			// Loading starts straight away; an incomplete zone moves on to the retry loop instead
			// of browsing.
			loadIcon(zone);

		}

		private void loadIcon(Zone zone) {
			if (Zone.isComplete(zone)) {
				// Browses under the root entry's object id on the device named by the zone
				// config's zoneId.
				browseChildren(zone.getConfig().zoneId, getRootEntry()
						.getObjectId(), 0, 0);
			} else {
				scheduleRetry(zone);
			}
		}

		// Gives up after 90 seconds, otherwise retries every 3 seconds
		private void scheduleRetry(Zone zone) {
			// Example: a failure 91 seconds after construction reports onError to the superclass
			// callback; a failure at 40 seconds posts one more attempt 3000 ms later.
			if (System.currentTimeMillis() - startTime > 90 * 1000)
				super.getCallback().onError();
			else
				handler.postDelayed(retryTask, 3000);
		}

		private static QueryResponseEntry createIconQuery() {
			return new QueryResponseEntry("/nuvo/deviceIcons", "");
		}

		public void setSelectedPosition(int newPosition) {
			// Only stores the index; getView reads it the next time rows are bound.
			selectedPosition = newPosition;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ZoneIconView cellView = null;
			// A recycled view is reused only when it is a ZoneIconView; any other kind is
			// replaced.
			if (convertView instanceof ZoneIconView) {
				cellView = (ZoneIconView) convertView;
			} else {
				cellView = new ZoneIconView(getContext());
			}
			QueryResponseEntry entry = getItem(position);

			// A row with no entry is returned without binding, so it may still show a recycled
			// view's earlier data.
			if (entry != null)
				cellView.bind(entry, selectedPosition == position);
			return cellView;
		}

		@Override
		public ServiceClient.ResponseCallback getCallback() {
			return callback;
		}

		public void cancelPendingRetry() {
			// Removes a posted retry, so no further browse or error report comes from it.
			handler.removeCallbacks(retryTask);
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}
	}

	public static Zone getZoneFromContext(Context context) {
		Zone zone = null;
		// Only an Activity carries an intent; other contexts, and intents without a usable zone,
		// fall back to the application's default zone.
		if (context instanceof Activity) {
			Intent intent = ((Activity) context).getIntent();
			zone = getZoneFromIntent(intent);
		}
		if (zone == null)
			zone = NuvoApplication.getInstance().getDefaultZone();
		return zone;
	}

	public static Zone getZoneFromEntry(final Context context,
			final QueryResponseEntry entry) {
		Zone zone = null;
		// Example: object id "x/memberId-7/y" is cut from "memberId-" to "memberId-7/y", then at
		// the first "/" to "memberId-7", which findZoneByName matches against member ids.
		if (entry != null && entry.getObjectId() != null && entry.getObjectId().contains("memberId-")) {
			String id = entry.getObjectId();
			int index = id.indexOf("memberId-");
			if(index != -1)
				id = id.substring(index);
			index = id.indexOf("/");
			if(index != -1)
				id = id.substring(0,index);
			
			if (id != null)
				zone = NuvoApplication.getInstance().getServiceHub()
						.getZoneManager().findZoneByName(id);
		}
		return zone;
	}

	public static Zone getZoneFromIntent(Intent intent) {
		// Reads the extra written by putZoneInIntent and resolves it through the application.
		String zoneId = intent.getStringExtra("zone.id");
		return NuvoApplication.getInstance().findZone(zoneId);
	}

	public static void restoreFactoryDefaults(final Activity activity,
			Zone zone) {
		// An offline or partially known zone shows a toast and sends nothing.
		if (!Zone.isComplete(zone)) {
			ToastUtils.showToast(activity, R.string.zone_offline_error,
					Toast.LENGTH_LONG);
			return;
		}
		NuvoServiceClient sh = NuvoApplication.getInstance().getServiceHub();
		Request request = sh.getRequestFactory()
				.restoreDefaultsRequest(
						zone.getConfig().zoneId);
		// Failures show an error dialog; a successful reply shows nothing.
		sh.addCallback(request, new ServiceClient.ResponseCallback() {
			@Override
			public void onError() {
				AlertDialogUtils.showAlertDialog(
						activity,
						NuvoAlertDialogBuilder.DialogKind.ERROR,
						"Failure while executing RestoreFactoryDefaultsRequest");
			}

			@Override
			public void onResponse(Response response) {
				if (response instanceof ErrorEvent) {
					AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR,
							((ErrorEvent) response).getErrorMessage());
				}
			}
		});
		sh.sendRequest(request);

	}

	public static void unsubscribe(final Context context,
			final Zone zone, final String path,
			final Subscription.SubscriptionType subscriptionType, final String tag) {

		// Unlike the other helpers, an incomplete zone ends the call with no toast.
		if (!Zone.isComplete(zone)) {
			return;
		}

		final NuvoServiceClient sh = NuvoApplication.getInstance().getServiceHub();
		final RequestFactory sHelper = sh.getRequestFactory();
		final String UDN = zone.getConfig().zoneId;

		// The tag passed in is used for the log level checks in the callback.
		Request request = sHelper.unsubscribeRequest(UDN, path,subscriptionType);
		sh.addCallback(request, new ServiceClient.ResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if (LogUtils.isLoggable(tag, Log.DEBUG)) {
					String msg = "UDN: " + UDN
							+ " Unsubscribe is successful for the Path: " + path;
				}
			}

			@Override
			public void onError() {
				if (LogUtils.isLoggable(tag, Log.DEBUG)) {
					String msg = "UDN: " + UDN
							+ "Unsubscribe  failed for the Path: " + path;
				}
			}

		});
		sh.sendRequest(request);
	}

	public interface IconUpdateCallback {
		public void onSuccess();

		public void onError(String error);
	}

	public static void updateNameAndIcon(final Context context,
			final Zone zone, final String oldName, final String newName,
			final String oldIcon, final String newIcon, final IconUpdateCallback callback) {

		// Both updates send the new and old values together, using the device paths
		// "/nuvo/deviceName" and "/nuvo/deviceIcon".
		if (!Zone.isComplete(zone)) {
			ToastUtils.showToast(context, R.string.zone_offline_error,
					Toast.LENGTH_LONG);
			return;
		}
		final NuvoServiceClient sh = NuvoApplication.getInstance().getServiceHub();
		final String UDN = zone.getConfig().zoneId;
		try {
			// Property.ValueException from any StringProperty is caught below and reported.
			// Because the name request is sent last, nothing is sent when any of the four values
			// fails.
			StringProperty oldP = new StringProperty(oldIcon);
			StringProperty newP = new StringProperty(newIcon);
			final Request setIconRequest = sh.getRequestFactory()
					.updateObjectRequest(UDN, "/nuvo/deviceIcon",
							newP, oldP);
			final ServiceClient.ResponseCallback setIconCallback = new ServiceClient.ResponseCallback() {

				@Override
				public void onError() {
					if (callback != null)
						callback.onError("Failure during icon update request");

				}

				@Override
				public void onResponse(Response response) {
					// onSuccess is reached only when the icon update returns UpdateObjectResponse,
					// after the name update has already succeeded.
					if (response instanceof UpdateObjectResponse) {
						if (callback != null)
							callback.onSuccess();
					} else if (response instanceof ErrorEvent) {
						if (callback != null)
							callback.onError(((ErrorEvent) response).getErrorMessage());
					} else {
						if (callback != null)
							callback.onError("Invalid response for icon update request: "
									+ response);
					}
				}
			};
			// The variables are reused for the name values; setIconRequest already holds the icon
			// values.
			oldP = new StringProperty(oldName);
			newP = new StringProperty(newName);

			Request setNameRequest = sh.getRequestFactory().updateObjectRequest(
					UDN, "/nuvo/deviceName", newP, oldP);
			// The icon is only updated once the name update has succeeded
			sh.addCallback(setNameRequest, new ServiceClient.ResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response instanceof UpdateObjectResponse) {
						// The icon callback is registered just before its request is sent.
						sh.addCallback(setIconRequest, setIconCallback);
						sh.sendRequest(setIconRequest);
					} else if (response instanceof ErrorEvent) {
						if (callback != null)
							callback.onError(((ErrorEvent) response).getErrorMessage());
					} else {
						if (callback != null)
							callback.onError("Invalid response for name update request: "
									+ response);
					}
				}

				@Override
				public void onError() {
					if (callback != null)
						callback.onError("Failure during name update request");

				}

			});
			sh.sendRequest(setNameRequest);
		} catch (Property.ValueException e) {
			if (callback != null)
				callback.onError("Failure during name+icon update process: " + e.toString());
		}
	}


	public static void putZoneInIntent(Intent intent, Zone zone) {
		// Null zone or intent is ignored; the "zone.id" key is shared with getZoneFromIntent,
		// getZoneId and hasZoneId.
		if (zone != null && intent != null) {
			intent.putExtra("zone.id", zone.getId());
		}
	}
	
	public static void putZoneInBundle(Bundle bundle, Zone zone) {
		if (zone != null && bundle != null) {
			bundle.putString("zone.id", zone.getId());
		}
	}
	
	public static void modifyResponse(final NavigationActivity activity,
			QueryResponseEntry entry, final String newValue,
			final Completion completion, final boolean goBack) {

		final NuvoServiceClient sh = NuvoApplication.getInstance().getServiceHub();
		// The zone comes from the activity's intent or the default zone, not from the entry.
		final Zone zone = getZoneFromContext(activity);

		if (!Zone.isComplete(zone)) {
			ToastUtils.showToast(activity, R.string.zone_offline_error,
					Toast.LENGTH_LONG);
			return;
		}

		final String id = entry.getObjectId();
		final String UDN = zone.getConfig().zoneId;

		final ServiceClient.ResponseCallback modifyResponseCallback = new ServiceClient.ResponseCallback() {

			@Override
			public void onError() {

				AlertDialogUtils.showAlertDialog(
						activity,
						NuvoAlertDialogBuilder.DialogKind.ERROR,
						R.string.error_response_modification);
				activity.updateControlBar(false, null);
			}

			@Override
			public void onResponse(Response response) {
				// The control bar is reset on every reply before the result is checked.
				activity.updateControlBar(false, null);
				if (response instanceof ErrorEvent) {

					AlertDialogUtils.showAlertDialog(activity, NuvoAlertDialogBuilder.DialogKind.ERROR,
							((ErrorEvent) response).getErrorMessage());
				} else {
					if (goBack) activity.navigateBack();
					if (completion != null)
						completion.onComplete();
				}
			}
		};

		// A null current value compares as "", so clearing an empty field sends no request.
		Object oldValue = QueryFactory.getValue(entry);
		String oldStr = "";
		if (oldValue != null)
			oldStr = oldValue.toString();
		if (TextUtils.equals(newValue, oldStr)) {
			// No change needed: this pops the back stack, whereas a successful update calls
			// navigateBack.
			if (goBack) activity.popBackStack();
			activity.updateControlBar(false, null);
			if (completion != null)
				completion.onComplete();
		} else {
			Property newP = QueryFactory
					.createFromString(entry, newValue);
			Property oldP = QueryFactory
					.createFromString(entry, oldStr);
			// If QueryFactory returns null for either value, no request is sent and neither the
			// control bar nor the completion is touched.
			if (newP != null && oldP != null) {
				Request setPropertyRequest = sh.getRequestFactory()
						.updateObjectRequest(UDN, id, newP, oldP);
				sh.addCallback(setPropertyRequest, modifyResponseCallback);
				sh.sendRequest(setPropertyRequest);
			}
		}
	}

	public static boolean isZoneDevice(Event event) {
		// Only a UpnpEvent whose type equals the zone device type string counts; every other event
		// gives false.
		return event instanceof UpnpEvent ? "urn:schemas-nuvotechnologies-com:device:Zone:1".equals(((UpnpEvent)event).getType()) : false;
	}

	/*
	 * Return true if the entry is "Add Component", false otherwise.
	 */
	public static boolean isAddComponentEntry(QueryResponseEntry entry) {
		// Each of the three add-component ids may appear as either the item id or the object id.
		if (entry != null) {
			String itemId = entry.getItemId();
			String objectId = entry.getObjectId();
			return "controller:addComponent".equals(itemId) ||
					"controller:addComponent".equals(objectId) ||
					"controller:addSoundbarComponent".equals(itemId) ||
					"controller:addSoundbarComponent".equals(objectId) ||
					"controller:addP4300Component".equals(itemId) ||
					"controller:addP4300Component".equals(objectId);
		}
		return false;
	}
	
	/*
	 * Return true if the entry is "Controller Settings", false otherwise.
	 */
	public static boolean isControllerSettingsEntry(QueryResponseEntry entry) {
		// Either the item id or the object id may carry the settings id.
		if (entry != null) {
			String itemId = entry.getItemId();
			String objectId = entry.getObjectId();
			return "controller:controllerSettings".equals(itemId) ||
					"controller:controllerSettings".equals(objectId);
		}
		return false;
	}
	
	private static boolean matchesSuffix(QueryResponseEntry entry, String id) {
		// An empty or null suffix never matches; a null item or object id is skipped.
		if (entry != null && !TextUtils.isEmpty(id)) {
			String itemId = entry.getItemId();
			String objectId = entry.getObjectId();
			return (itemId != null && itemId.endsWith(id)) || (objectId != null && objectId.endsWith(id));
		}
		return false;
	}
	
	public static boolean isNameIconEntry(QueryResponseEntry entry) {
		// The suffix checked depends on the application's build flag.
		return matchesSuffix(entry, NuvoApplication.getInstance().isLyriqBuild() ? "/nameIcon" : "controller:nameIcon");
	}
	
	public static String getZoneId(Intent intent) {
		// Returns the raw id, without resolving it to a zone.
		return intent.getStringExtra("zone.id");
	}
	
	public static boolean hasZoneId(Intent intent) {
		return intent.hasExtra("zone.id");
	}
}
