/*
 * Integer variant of the editable numeric settings item: createQueryValue wraps an Integer in an
 * IntegerProperty for the value to send, and createFromEntry builds an IntegerProperty directly
 * from a response entry.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.IntegerProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemIntegerEdit extends SettingsItemNumberEdit<Integer> {

    public SettingsItemIntegerEdit(final Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Integer> createQueryValue(final Integer value) {
        return new IntegerProperty(value);
    }

    @Override
    protected Property<Number> createFromEntry(final QueryResponseEntry entry) {
        return new IntegerProperty(entry);
    }

}
