/*
 * Double variant of the editable numeric settings item: createQueryValue wraps a Double in a
 * DoubleProperty for the value to send, and createFromEntry builds a DoubleProperty directly from
 * a response entry.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.DoubleProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemDoubleEdit extends SettingsItemNumberEdit<Double> {

    public SettingsItemDoubleEdit(final Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Double> createQueryValue(final Double value) {
        return new DoubleProperty(value);
    }

    @Override
    protected Property<Number> createFromEntry(final QueryResponseEntry entry) {
        return new DoubleProperty(entry);
    }

}
