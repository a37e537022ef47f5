/*
 * Settings row whose numeric value is one of a list of choices fetched from the server. bind
 * clears the shown value, remembers the bound entry and calls loadOptions, which browses the path
 * named by the entry's property in the current zone. When the reply arrives, its rows are read
 * into entries and passed with the current value to the subclass's populateOptions, which fills
 * options and may call showValue.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.BrowseResponse;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;

import us.bridanix.android.R;

public abstract class SettingsItemNumberEnum<T extends Number> extends SettingsItemGeneric<Number> {
    private static final String TAG = LogUtils.tagFor(SettingsItemNumberEnum.class);

    /**
     * Option list that subclasses fill in populateOptions, one item per browsed entry.
     */
    protected ArrayList<OptionItem> options = new ArrayList<OptionItem>();
    private TextView valueView;
    /**
     * Entry of the latest bind, compared by identity in the browse callback.
     */
    private QueryResponseEntry boundEntry;

    public SettingsItemNumberEnum(Context context) {
        super(context);
    }

    protected abstract void populateOptions(ArrayList<QueryResponseEntry> contentEntries, T currentValue);

    /**
     * Sends one browse request per call and returns at once; results arrive later on the callback.
     * Nothing is requested when the zone is not complete, when the subclass cannot build a
     * property from the entry, or when that property has no path.
     */
    private void loadOptions(final QueryResponseEntry c) {
        NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        Zone zone = ZoneUtils.getZoneFromContext(getContext());
        final ArrayList<QueryResponseEntry> contentEntries = new ArrayList<QueryResponseEntry>();
        if (Zone.isComplete(zone)) {
            String systemId = zone.getConfig().zoneId;
            Property<Number> queryValue = null;
            try {
                queryValue = createFromEntry(c);
            } catch (Property.ValueException e) {
                String errMessage = "Can't create QueryString from: " + c.getDidlXml();
                Log.e(TAG, errMessage, e);
            }
            if (queryValue != null && !TextUtils.isEmpty(queryValue.getPath())) {
                Request request = serviceClient.getRequestFactory().createBrowseRequest(systemId
                        , queryValue.getPath(), 0, 0, false, getBrowseContext());
                serviceClient.addCallback(request, new ServiceClient.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        if (response instanceof BrowseResponse) {
                            BrowseResponse browseResponse = (BrowseResponse) response;
                            // The cursor is read fully and closed before the bound-entry check, so
                            // it is closed even when the reply is then dropped.
                            Cursor browseCursor = browseResponse.queryCursor(NuvoApplication.getInstance());
                            if (browseCursor != null) {

                                // moveToFirst returning false means an empty result, which leaves
                                // contentEntries empty yet still reaches populateOptions.
                                if (browseCursor.moveToFirst()) {
                                    do {
                                        QueryResponseEntry entry = new QueryResponseEntry(browseCursor);
                                        contentEntries.add(entry);
                                    } while (browseCursor.moveToNext());
                                }
                                browseCursor.close();
                            }
                            // An answer for an entry the row is no longer bound to is dropped.
                            if (c != boundEntry) {
                                return;
                            }
                            Number currentValueNumber = getValueFromEntry(c);
                            // Unchecked cast: the number read from the entry is assumed to be of
                            // the subclass's type T.
                            T currentValue = (T) currentValueNumber;
                            populateOptions(contentEntries, currentValue);
                        }
                    }

                    @Override
                    public void onError() {
                        // A failed browse leaves the options empty.
                    }
                });
                serviceClient.sendRequest(request);
            }
        }

    }

    /**
     * Relies on bind having looked up valueView first.
     */
    protected void showValue(String valueText) {
        valueView.setText(valueText);
    }

    @Override
    public void bind(BrowseContext source, QueryResponseEntry entry, int position) {
        super.bind(source, entry, position);
        valueView = (TextView) findViewById(R.id.settings_item_value);
        // Cleared on each bind so a row bound again does not keep the previous entry's label while
        // its options load.
        valueView.setText("");
        boundEntry = entry;
        loadOptions(entry);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_value;
    }

    public static class OptionItem {
        public OptionItem(String value, String label) {
        }
    }
}
