package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.widget.TextView;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.upnp.requests.content.BrowseContext;

import us.bridanix.android.R;

/**
 * Read-only row showing a numeric setting; subclasses supply createQueryValue for their concrete
 * number type T.
 */
public abstract class SettingsItemNumber<T extends Number> extends SettingsItemGeneric<Number> {

    private TextView valueView;

    protected abstract NumberProperty<T> createQueryValue(T value);

    public SettingsItemNumber(Context context) {
        super(context);
    }

    @Override
    public void bind(BrowseContext source, QueryResponseEntry entry, int position) {
        super.bind(source, entry, position);
        // The entry must carry a value, or toString below throws NullPointerException.
        Number value = getValueFromEntry(entry);
        valueView = (TextView) findViewById(R.id.settings_item_value);
        valueView.setText(value.toString());
    }

    protected Property<Number> toQueryValue(Number value) {
        // Unchecked cast: value must already be a T, or the subclass's createQueryValue throws
        // ClassCastException.
        return createQueryValue((T) value);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.settings_item_value;
    }

}
