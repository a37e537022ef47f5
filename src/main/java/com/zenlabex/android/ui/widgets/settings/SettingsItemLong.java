/*
 * Read-only numeric settings row for long values: the base row displays the entry's number, and
 * this subclass wraps a Long in a LongProperty whenever the base class turns a value into a query
 * value.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.LongProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemLong extends SettingsItemNumber<Long> {

    public SettingsItemLong(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Long> createQueryValue(Long value) {
        return new LongProperty(value);
    }

    // This item type provides no query value for an entry.
    protected Property<Number> createFromEntry(QueryResponseEntry entry) {
        throw new AbstractMethodError();
    }
}
