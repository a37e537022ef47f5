/*
 * A dialog builder that lets the user pick one value of an enumerated setting. setup binds a
 * BrowseContext and an entry, sets the title and sends a browse request for the setting's property
 * path. The response fills the option list, marks the option matching the entry's current value
 * and calls the load listener. showDialog, meant to follow loading, builds a single-choice list
 * from the options and applies the chosen value through ZoneUtils. It reports any dismissal, as
 * well as request errors, to the dismiss listener.
 */
package com.zenlabex.android.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.NavigationActivity;
import com.zenlabex.android.ui.widgets.settings.SettingsItemStringEnum;
import com.zenlabex.android.ui.widgets.settings.SettingsItemStringEnum.EnumOption;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;
import java.util.List;

public class EnumPicker extends AlertDialog.Builder {

    /** Picker dismiss listener */
	public interface OnPickerDismissListener {
		public void onPickerDismissed();
	}

    /** Enumeration loaded listener */
	public interface OnEnumLoadListener {
		public void onLoaded();
	}
	
	/** Debug logging tag */
	private static final String TAG = LogUtils.tagFor(EnumPicker.class);
	
	/** Browse context for retrieving property enumeration values */
	private BrowseContext browseContext;

	/** Enumeration values */
	private ArrayList<EnumOption> items = new ArrayList<SettingsItemStringEnum.EnumOption>();
	
	/** Currently selected index */
	private int selectedIndex = -1;
	
	/** Picker dismiss listener */
	private OnPickerDismissListener dismissListener;

	/**
	 * Default consturctor 
	 */
	public EnumPicker(Context context) {
		super(context);
	}
	
	/** 
	 * Loads enumeration values for the BrowseContext entry
	 * @param loadListener User callback for load call
	 */
	private void loadEnumValues(final OnEnumLoadListener loadListener) {

		final NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
		final Zone zone = NuvoApplication.getInstance().getCurrentZone(true);
		
		// When the zone is incomplete or the entry has no property path, the method returns
		// without sending a request, so neither the load listener nor the dismiss listener is
		// called.
		if (!Zone.isComplete(zone)) {
			// zone is not configured
			return;
		}
		
		String systemId = zone.getConfig().zoneId;
		
		final Property property = QueryFactory.create(getEntry());

		if (property == null || TextUtils.isEmpty(property.getPath())) {
			return;
		}
		
		// A QueryResponseEntry built from the property path supplies the object id that the browse
		// request targets.
		QueryResponseEntry qre = new QueryResponseEntry(property.getPath(), "");
		
		BrowseContext bc = browseContext.withEntry(qre, 0);
		Request br = serviceClient.getRequestFactory().createBrowseRequest(systemId, qre.getObjectId(), 0, 0, false, bc);
		// The callback is registered before sendRequest, so it is in place when the response
		// arrives.
		serviceClient.addCallback(br, new ServiceClient.ResponseCallback() {

			@Override
			public void onResponse(Response response) {
				if (response instanceof BrowseResponse) {
					BrowseResponse bs = (BrowseResponse)response;
					Cursor data = bs.queryCursor(NuvoApplication.getInstance());
					if (data != null) {
						// Each row becomes an option whose value is the row's value as text and
						// whose key, the label shown in the list, is the row's title; items is
						// never cleared, so each load appends to it.
						if (data.moveToFirst()) {
							do {
								QueryResponseEntry qre = new QueryResponseEntry(data);
								final Object objValue = QueryFactory.getValue(qre);
								items.add(new SettingsItemStringEnum.EnumOption(objValue.toString(), qre.getTitle()));
							} while (data.moveToNext());
						}
						data.close();
					}
					
					// The first option whose value equals the entry's current value, ignoring
					// case, becomes selectedIndex; with no match it stays -1, which leaves no item
					// checked.
					String currentValue = QueryFactory.getValue(getEntry()).toString();
					
					for (SettingsItemStringEnum.EnumOption option : items) {
						if (option.value != null) {
							if (option.value.equalsIgnoreCase(currentValue)) {
								selectedIndex = items.indexOf(option);
								break;
							}
						}
					}
					if (loadListener != null) {
						loadListener.onLoaded();
					}

				} else if (response instanceof ErrorEvent) {
					// An error event ends the flow through the dismiss listener, as do errors
					// reported through onError.
					if (dismissListener != null) {
						dismissListener.onPickerDismissed();
					}
				}
			}

			@Override
			public void onError() {
				// request errors end the flow through the dismiss listener
				if (dismissListener != null) {
					dismissListener.onPickerDismissed();
				}
			}
		});
		
		serviceClient.sendRequest(br);
		
	}

	/**
	 * Returns bound QueryResponseEntry
	 */
	public QueryResponseEntry getEntry() {
		// Valid only after setup has assigned browseContext.
		return browseContext.currentItem().getEntry();
	}

	/**
	 * Shows the dialog box
	 */
	public void showDialog(final Context context) {
		
		// For an activity that is finishing, nothing is shown, so no dialog is attached to a
		// window that is going away.
		if (context instanceof Activity) {
			Activity a = (Activity)context;
			if (a.isFinishing()) {
				return;
			}
		}
		
		// The labels are each option's key in the same order as items, so a click position maps
		// straight back into items.
		List<String> names = new ArrayList<String>();
		for (EnumOption item : items) {
			names.add(item.key);
		}
		
		String[] nameArray = new String[names.size()];
		names.toArray(nameArray);
		
		setSingleChoiceItems(nameArray, selectedIndex, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EnumOption clickedItem = items.get(which);
				String value = clickedItem.value;
				// An empty value is ignored and the dialog stays open. Otherwise the value is
				// applied and the dialog dismissed, which also fires the dismiss listener below.
				// The context must be a NavigationActivity for the cast.
				if (!TextUtils.isEmpty(value)) {
					ZoneUtils.modifyResponse((NavigationActivity)context, getEntry(), value, null, false);
					dialog.dismiss();
				}
			}
		});
		
		AlertDialog d = create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, whether after a choice or a cancel.
				if (dismissListener != null) {
					dismissListener.onPickerDismissed();
				}
			}
			
		});
		d.show();
	}
	
	/**
	 * Sets up picker dialog
	 */
	public void setup(BrowseContext contextEntries, QueryResponseEntry entry, int position,
			final OnEnumLoadListener loadListener, final OnPickerDismissListener dismissListener) {
		
		// browseContext must be set before loadEnumValues reads it through getEntry. With a null
		// entry, only the context and the dismiss listener are stored and nothing is loaded.
		browseContext = contextEntries.withEntry(entry, position);
		this.dismissListener = dismissListener;
		
		if (entry != null) {
			if (!TextUtils.isEmpty(entry.getTitle())) {
				setTitle(entry.getTitle());
			}
			loadEnumValues(loadListener);
		}
	}

	/**
	 * Marked deprecated; it shows the builder as configured so far, without the dismiss handling
	 * that showDialog attaches.
	 */
	@Deprecated
	@Override
	public AlertDialog show() {
		return super.show();
	}
	
}
