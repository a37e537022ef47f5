/*
 * Settings row that shows the display title of a string enum's current value. bind records the
 * entry, clears the value text and calls loadOptions, which browses the path taken from the
 * entry's ObjectProperty on the current zone. The browse callback turns each cursor row into a
 * QueryResponseEntry. If the row is still bound to the same entry, populateOptions stores each
 * value and title pair and shows the title whose value matches the entry's current value.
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
import com.zenlabex.android.service.property.ObjectProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import java.util.ArrayList;

import us.bridanix.android.R;

public class SettingsItemStringEnum extends SettingsItemGeneric<String> {

    private static final String TAG = LogUtils.tagFor(SettingsItemStringEnum.class);

    @Override
    protected Property<String> createFromEntry(QueryResponseEntry queryResponseEntry) {
        throw new AbstractMethodError();
    }

    /**
     * One choice: value is the option's string value and key is its display title.
     */
    public static class EnumOption {
        public final String value;
        public final String key;

        public EnumOption(String value, String key) {
            this.value = value;
            this.key = key;
        }
    }

    /**
     * Filled by populateOptions, which appends to it on each load that reaches the bound check.
     */
    private ArrayList<EnumOption> options = new ArrayList<EnumOption>();
    private TextView valueView;
    /**
     * The entry passed to the latest bind; browse results for any other entry are dropped.
     */
    private QueryResponseEntry boundEntry;

    public SettingsItemStringEnum(Context context) {
        super(context);
    }

    @Override
    protected Property<String> toQueryValue(String newValue) {
        return new StringProperty(newValue);
    }

    private void populateOptions(ArrayList<QueryResponseEntry> responses, String currentValue) {
        // Stays empty when no option matches, which leaves the value text blank, and when several
        // options match the last one wins. Example: with current value "2" and options ("1", Low)
        // and ("2", High), the row shows High.
        String selected = "";
        for (QueryResponseEntry r : responses) {
            Object value = getValueFromEntry(r);
            // A null option value is compared and stored as an empty string.
            String valueStr = value != null ? value.toString() : "";
            if (TextUtils.equals(valueStr, currentValue)) {
                selected = r.getTitle();
            }
            EnumOption option = new EnumOption(valueStr, r.getTitle());
            options.add(option);
        }
        valueView.setText(selected);
    }

    private void loadOptions(final QueryResponseEntry entry) {
        NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        Zone zone = ZoneUtils.getZoneFromContext(getContext());
        final ArrayList<QueryResponseEntry> responses = new ArrayList<QueryResponseEntry>();
        // If the zone is incomplete or the path is empty, no request is made, so the value text
        // stays blank as bind left it.
        if (Zone.isComplete(zone)) {
            String zoneId = zone.getConfig().zoneId;
            Property queryString = null;
            try {
                queryString = new ObjectProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Can't create QueryString from: " + entry.getDidlXml();
                Log.w(TAG, message, e);
            }
            if (queryString != null && !TextUtils.isEmpty(queryString.getPath())) {
                Request request = serviceClient.getRequestFactory().createBrowseRequest(
                        zoneId, queryString.getPath(), 0, 0, false, getBrowseContext()
                );
                serviceClient.addCallback(request, new ServiceClient.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        if (response instanceof BrowseResponse) {
                            BrowseResponse browseResponse = (BrowseResponse) response;
                            // Every cursor row is read into responses and the cursor is closed
                            // before the bound check, so it is released even when the result is
                            // dropped.
                            Cursor cursor = browseResponse.queryCursor(NuvoApplication.getInstance());
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        QueryResponseEntry responseValue = new QueryResponseEntry(cursor);
                                        responses.add(responseValue);
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                            }
                            // The row may have been rebound to another entry while the request was
                            // in flight. This reference comparison drops the stale result so it
                            // does not overwrite the new entry's text.
                            if (entry != boundEntry) {
                                return;
                            }
                            // The current value is read when the response arrives, not when the
                            // request was made.
                            String currentValue = getValueFromEntry(entry);
                            populateOptions(responses, currentValue);
                        }
                    }

                    @Override
                    public void onError() {
                        String tag = TAG;
                    }
                });
                serviceClient.sendRequest(request);
            }
        }
    }

    @Override
    public void bind(BrowseContext context, QueryResponseEntry entry, int position) {
        super.bind(context, entry, position);
        // Recorded before loading starts so the callback can tell whether this row still shows the
        // same entry.
        boundEntry = entry;
        valueView = (TextView) findViewById(R.id.settings_item_value);
        // Cleared so that a reused row does not show the previous entry's title while the options
        // load.
        valueView.setText("");
        loadOptions(entry);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_value;
    }
}
