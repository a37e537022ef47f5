/*
 * Editable numeric settings row for long values, supplying the two hooks the editable base needs:
 * a LongProperty from a typed Long, and a LongProperty parsed from a response entry, which the
 * base reads for password mode, input type and hint.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.LongProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemLongEdit extends SettingsItemNumberEdit<Long> {

    public SettingsItemLongEdit(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Long> createQueryValue(Long value) {
        return new LongProperty(value);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry entry) {
        return new LongProperty(entry);
    }
}
