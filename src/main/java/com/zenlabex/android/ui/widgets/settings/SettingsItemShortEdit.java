/*
 * Editable numeric settings row for short values, giving the editable base a ShortProperty built
 * from a typed Short and one parsed from a response entry, which the base reads for password mode,
 * input type and hint.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.ShortProperty;

public class SettingsItemShortEdit extends SettingsItemNumberEdit<Short> {

    public SettingsItemShortEdit(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Short> createQueryValue(Short value) {
        return new ShortProperty(value);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry entry) {
        return new ShortProperty(entry);
    }
}
