/*
 * Read-only numeric settings row for short values: the base row shows the entry's number, and this
 * subclass wraps a Short in a ShortProperty whenever the base class converts a value into a query
 * value.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.ShortProperty;

public class SettingsItemShort extends SettingsItemNumber<Short> {

    public SettingsItemShort(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Short> createQueryValue(Short value) {
        return new ShortProperty(value);
    }

    // This item type provides no query value for an entry.
    protected Property<Number> createFromEntry(QueryResponseEntry entry) {
        throw new AbstractMethodError();
    }
}
