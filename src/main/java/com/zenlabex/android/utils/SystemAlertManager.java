/*
 * Requests at most one system alert for a zone at a time and turns the first browse result into a
 * non-cancelable ContentActionDialog. fetchAlerts sends a browse request through the service hub
 * and registers AlertRequestCallback, which clears the pending state on an error or a response. On
 * a browse response with rows, the callback also stores the new dialog. requestInProgress and
 * dialog together gate new fetches; cancel drops the callback and dismisses any dialog, and the
 * dialog's dismiss listener clears the field so a later fetch can go ahead.
 */
package com.zenlabex.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.ui.widgets.ContentActionDialog;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.zones.Zone;

import java.lang.ref.WeakReference;

public class SystemAlertManager {
	
	private final static String TAG = LogUtils.tagFor(SystemAlertManager.class);
	
	/**
	 * Non-null while an alert dialog exists; it is set by the callback and cleared by cancel or by
	 * the dismiss listener.
	 */
	private ContentActionDialog dialog = null;
	private boolean requestInProgress = false;
	/**
	 * Kept so that cancel can remove this request's callback from the service hub.
	 */
	private Request pendingRequest;

	public void cancel() {
		if (pendingRequest != null) {
			// Once the callback is removed, a late response can no longer create a dialog after
			// cancel.
			NuvoApplication.getInstance().getServiceHub().removeCallback(pendingRequest);
			pendingRequest = null;
			requestInProgress = false;
		}
		
		if (dialog != null) {
			if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
				String message = "Dismissing alert " + dialog;
			}
			
			dialog.dismiss();
			dialog = null;
		}
	}

	public void fetchAlerts(Context context, Zone zone, String displayText) {
		// A fetch is skipped while a request is in flight or a dialog is held, so at most one
		// alert exists at a time.
		boolean proceed = !requestInProgress && dialog == null;
		
		if (proceed) {
			// An incomplete zone or empty display text also skips the fetch and leaves the state
			// unchanged.
			proceed &= Zone.isComplete(zone);
			proceed &= !TextUtils.isEmpty(displayText);
			
			if (proceed) {
				NuvoServiceClient client = NuvoApplication.getInstance().getServiceHub();
				
				BrowseContext browseContext = new BrowseContext(displayText);
				
				Request request = client.getRequestFactory().createBrowseRequest(zone.getConfig().zoneId, displayText, 0, 1, true, browseContext);
				AlertRequestCallback callback = new AlertRequestCallback(context, zone);
				// The callback is registered before the request is sent, so even a fast response
				// finds it in place.
				client.addCallback(request, callback);
				client.sendRequest(request);
				
				pendingRequest = request;
				requestInProgress = true;
				LogUtils.isLoggable(TAG, Log.VERBOSE);
			}
		} else {
			LogUtils.isLoggable(TAG, Log.VERBOSE);
		}
	}

	private class AlertRequestCallback implements ServiceClient.ResponseCallback {
		
		/**
		 * Held weakly so that a pending request does not keep the caller's Context alive; once the
		 * context has been collected, no dialog is built.
		 */
		private final WeakReference<Context> contextRef;
		private final Zone zone;
		
		public AlertRequestCallback(Context context, Zone zone) {
			this.contextRef = new WeakReference<Context>(context);
			this.zone = zone;
		}
		
		@Override
		public void onError() {
			//we are no longer waiting for a response
			pendingRequest = null;
			requestInProgress = false;
		}
		
		@Override
		public void onResponse(Response response) {
			// An ErrorEvent builds no dialog, but the shared cleanup at the end of the method
			// still runs.
			if (response instanceof ErrorEvent) {
				ErrorEvent event = (ErrorEvent)response;
				
				String message = "Could not get system alerts: code=" + event.getErrorCode() + ", message=" + event.getErrorMessage();
			} else if (response instanceof BrowseResponse) {
				QueryResponseEntry entry = null;
				
				BrowseResponse browseResponse = (BrowseResponse)response;
				Cursor responseCursor = browseResponse.queryCursor(NuvoApplication.getInstance());
				entry = new QueryResponseEntry(browseResponse.getContainerProperties());
				// The browse context comes from the container properties, built before entry is
				// replaced by the first row.
				BrowseContext responseContext = new BrowseContext(entry, 0);
				
				if (responseCursor != null) {
					// Only the first row is used, and an empty cursor builds no dialog.
					if (responseCursor.moveToFirst()) {
						entry = new QueryResponseEntry(responseCursor);
						
						if (contextRef.get() != null) {
							dialog = new ContentActionDialog(contextRef.get(), zone, responseContext, entry, 0);
							dialog.setCancelable(false);
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
										String message = "Locally dismissing alert = " + dialog;
									}
									
									// Clearing the field on any dismissal lets the next
									// fetchAlerts call go ahead.
									SystemAlertManager.this.dialog = null;
								}
							});
							
							if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
								String message = "New system alert = " + dialog;
							}
						} else {
							String message = "WeakReference to context is nil: " + entry;
						}
					}
					
					// The cursor is closed whether or not a row was read.
					responseCursor.close();
				}
			}
			
			//we are no longer waiting for a response
			pendingRequest = null;
			requestInProgress = false;
		}
	}

}
