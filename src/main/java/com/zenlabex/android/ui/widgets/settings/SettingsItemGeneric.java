/*
 * Base for settings rows bound to a query response entry. The constructor inflates the layout
 * named by getLayoutResource. bind records the position and browse context, then sets the icon and
 * title and decides what is enabled or visible from the entry's disabled, restricted and playable
 * flags. updateItem sends a new value for the entry to the service for the zone taken from the
 * context. It builds both the new and the old property through toQueryValue, reading the old value
 * from the entry with getValueFromEntry.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SkinIconMap;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.BooleanProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.QueryFactory;
import com.zenlabex.android.ui.widgets.library.LibraryItemBinder;
import com.zenlabex.android.upnp.DIDLUtils;
import com.zenlabex.android.upnp.requests.content.BrowseContext;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.ToastUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneUtils;

import us.bridanix.android.R;

public abstract class SettingsItemGeneric<T> extends LinearLayout implements LibraryItemBinder {

    private static final String TAG = LogUtils.tagFor(SettingsItemGeneric.class);
    /**
     * Stays -1 until bind stores the row position.
     */
    protected int position = -1;
    protected BrowseContext browseContext;

    public SettingsItemGeneric(final Context context) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // getLayoutResource is called during this constructor, before subclass fields are
        // initialised, so overrides must return a constant and not read instance state.
        inflater.inflate(getLayoutResource(), this, true);
    }

    protected abstract Property<T> createFromEntry(QueryResponseEntry entry);

    protected abstract Property<T> toQueryValue(T value);

    @Override
    public void recycle() {
    }

    public void updateItem(final QueryResponseEntry entry, final T value, final ServiceClient.ResponseCallback callback) {

        // update the settings through nuvo service
        final NuvoServiceClient serviceClient = NuvoApplication.getInstance().getServiceHub();
        final Zone zone = ZoneUtils.getZoneFromContext(getContext());
        // With an incomplete zone a toast is shown and nothing is sent, so the callback is never
        // invoked.
        if (!Zone.isComplete(zone)) {
            ToastUtils.showToast(this.getContext(), R.string.zone_offline_error, Toast.LENGTH_LONG);
            return;
        }
        final String objectId = entry.getObjectId();
        final String deviceId = zone.getConfig().zoneId;
        try {
            final Property<T> query = toQueryValue(value);
            // The old property comes from the entry's current value, so the request carries both
            // the new value and the value the row was bound with.
            final Property<T> oldQuery = toQueryValue(getValueFromEntry(entry)); 
            final Request request = serviceClient.getRequestFactory().updateObjectRequest(deviceId, objectId, query, oldQuery);
            serviceClient.addCallback(request, callback);
            serviceClient.sendRequest(request);
        } catch (final Property.ValueException e) {
            String s = "Could not create Query of type: " + BooleanProperty.class;
            Log.e(TAG, s, e);
        }
    }

    @Override
    public void bind(final BrowseContext browseContext, final QueryResponseEntry entry, final int pos) {
        this.position = pos;
        // The stored context is what withEntry returns for this entry and position, not the
        // context passed in.
        this.browseContext = browseContext.withEntry(entry, pos);

        final TextView titleView = (TextView) findViewById(R.id.settings_item_title);
        
        final FrameLayout rightLayout = (FrameLayout) findViewById(R.id.item_settings_right);
        final LinearLayout leftLayout = (LinearLayout) findViewById(R.id.settings_item_clickable);
        final View spacer = findViewById(R.id.settings_item_spacer);

        // Zone icon
        final View zoneIcon = findViewById(R.id.settings_zone_icon);
        if (zoneIcon instanceof ImageView) {

            final String iconUri = entry.getIconUri();
            // Only skin keys are resolved to a drawable; any other icon URI clears the image and
            // hides the view.
            if (SkinIconMap.isSkinKey(iconUri)) {
                final SkinIconMap icons = NuvoApplication.getSkinIconMap();
                ((ImageView)zoneIcon).setImageResource(icons.getIconId(iconUri, false));
                zoneIcon.setVisibility(View.VISIBLE);
            } else {
                ((ImageView)zoneIcon).setImageResource(0); //reset src
                zoneIcon.setVisibility(View.GONE);
            }
        }

        // Title
        titleView.setText(entry.getTitle());
        // Emptiness is checked on the text view after setText, so a null title and an empty title
        // both hide it.
        final boolean noTitle = TextUtils.isEmpty(titleView.getText());
        titleView.setVisibility((noTitle) ? View.GONE : View.VISIBLE);


        final boolean disabled = entry.isDisabled();
        final boolean restricted = DIDLUtils.isRestricted(entry);
        final boolean hideSettings = disabled || restricted;
        // A playable entry keeps the left side enabled and the right side visible even when it is
        // disabled or restricted.
        final boolean alwaysShowRB = entry.isPlayable();

        if (leftLayout!= null) {
            leftLayout.setEnabled(!hideSettings || alwaysShowRB);
        }
        // the spacer is only shown when the right layout exists and is hidden
        final boolean rightHidden = rightLayout != null && hideSettings && !alwaysShowRB;
        if (rightLayout != null) {
            rightLayout.setVisibility((hideSettings && !alwaysShowRB) ? View.GONE : View.VISIBLE);
        }
        if (spacer != null) {
            spacer.setVisibility((rightHidden ? View.VISIBLE : View.GONE));
        }
    }

    @SuppressWarnings("unchecked")
    protected T getValueFromEntry(final QueryResponseEntry entry) {
        T val = null;
        if (entry != null) {
            val = (T) QueryFactory.getValue(entry);
        }
        return val;
    }

    protected abstract int getLayoutResource();

    public int getPosition() {
        return position;
    }

    public BrowseContext getBrowseContext() {
        return browseContext;
    }

}
