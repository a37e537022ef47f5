/*
 * Shows an enumerated setting as a grid of titled icons and lets the user pick one option. bind
 * builds a Property from the entry and fills the grid through ItemAdapter. A tap on a different
 * option sends an update request for the application's default zone, then installs a new adapter
 * so the highlight follows the new value. The query field is shared by the click handler and the
 * adapter, which reads it to mark the selected cell. ZoneGrid is a GridView that grows to the full
 * height of its content.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;
import com.zenlabex.android.ui.widgets.ZoneIconView;
import com.zenlabex.android.ui.widgets.library.LibraryItemBinder;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.AlertDialogUtils;
import com.zenlabex.android.zones.Zone;

import com.zenlabex.android.debug.check.Assertions;

import java.util.List;

import us.bridanix.android.R;

public class SettingsEnumTitleIconGrid extends LinearLayout implements LibraryItemBinder, AdapterView.OnItemClickListener {

    private GridView gridView;
    /**
     * Current value of the bound setting; it is null until bind runs and is replaced on each
     * accepted selection.
     */
    private Property<?> query;

    public SettingsEnumTitleIconGrid(final Context context) {
        super(context);
        initViews();
    }

    public SettingsEnumTitleIconGrid(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SettingsEnumTitleIconGrid(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    public void recycle() {
    }

    /**
     * Inflates the grid layout into this view and registers this class as the item click listener;
     * every constructor calls it, so the grid exists before bind.
     */
    private void initViews() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_enum_titleicon_grid, this, true);
        gridView = (GridView) findViewById(R.id.zone_grid);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void bind(final BrowseContext browseContext, final QueryResponseEntry zone, final int pos) {
        // The view id and tag hold the row position and entry; getPosition and getEntry read them
        // back, and onItemClick uses the entry to build the request.
        setId(pos);
        setTag(zone);
        query = QueryFactory.create(zone);
        // Only properties of type iconTitleGrid are expected here, and the adapter's options come
        // from that property.
        Assertions.assertTrue(query.getEnumType() == Property.Type.iconTitleGrid);
        gridView.setAdapter(new ItemAdapter(query.getOptions()));
    }

    public QueryResponseEntry getEntry() {
        return (QueryResponseEntry) getTag();
    }

    public int getPosition() {
        return getId();
    }

    @Override
    public void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {

        ItemAdapter adapter = (ItemAdapter) arg0.getAdapter();
        final Property.Option item = adapter.getItem(pos);
        // Nothing is sent when the tapped option is already the current value, compared as item.id
        // against query.getValue().
        if (item != null && !item.id.equals(query.getValue())) {

            final NuvoApplication application = NuvoApplication.getInstance();
            final NuvoServiceClient serviceClient = application.getServiceHub();
            final Zone zone = application.getDefaultZone();
            final QueryResponseEntry entry = getEntry();
            // The new property is built from the chosen option id, and the request carries both it
            // and the previous query.
            final Property<?> query2 = QueryFactory.createFromString(entry, item.id);
            final Request request2 = serviceClient.getRequestFactory().updateObjectRequest(zone.getConfig().zoneId, entry.getObjectId(), query2, query);
            // The callback only reports failures: a transport error shows the generic failure
            // string, an ErrorEvent shows its message, and other responses are ignored.
            serviceClient.addCallback(request2, new ServiceClient.ResponseCallback() {
                private void showError(final int code, final String msg) {
                    AlertDialogUtils.showAlertDialog(getContext(), NuvoAlertDialogBuilder.DialogKind.ERROR, null, msg, null);
                }

                @Override
                public void onError() {
                    showError(-1, getContext().getResources().getString(R.string.failure_error));
                }

                @Override
                public void onResponse(final Response response) {
                    if (response instanceof ErrorEvent) {
                        ErrorEvent r = (ErrorEvent) response;
                        showError(r.getErrorCode(), r.getErrorMessage());
                    }
                }
            });
            serviceClient.sendRequest(request2);
            // The local value is switched right after sending, before any response arrives, and a
            // fresh adapter makes getView redraw every cell against it.
            query = query2; // update the current value with the last selected value
            gridView.setAdapter(new ItemAdapter(query.getOptions()));
        }
    }

    /**
     * Adapts the option list to ZoneIconView cells, reusing convertView only when it is already a
     * ZoneIconView.
     */
    private class ItemAdapter extends BaseAdapter {

        final List<Property.Option> items;

        public ItemAdapter(final List<Property.Option> opts) {
            items = opts;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Property.Option getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final ZoneIconView box = convertView instanceof ZoneIconView ? (ZoneIconView) convertView
                    : new ZoneIconView(getContext());

            // A cell is marked selected when its option id equals the current value's text; with
            // no query yet, value0 is null and no cell matches.
            final String value0 = (query != null) ? query.getValue().toString() : null;
            final Property.Option opt = getItem(position);
            box.bind(new QueryResponseEntry(opt.id, opt.title, null, opt.icon), TextUtils.equals(value0, opt.id));
            return box;
        }
    }

    /**
     * GridView that measures to the height of all its rows, so every option shows without the grid
     * scrolling inside its parent.
     */
    public static class ZoneGrid extends GridView {

        public ZoneGrid(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        public ZoneGrid(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public ZoneGrid(final Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // The size is shifted right by two bits because a MeasureSpec keeps its mode in the
            // top two bits; AT_MOST with this large bound lets the grid take whatever height its
            // content needs.
            final int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            // The measured height is copied into the layout params, which must be
            // MarginLayoutParams or the cast throws.
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.height = getMeasuredHeight();
        }
    }
}
