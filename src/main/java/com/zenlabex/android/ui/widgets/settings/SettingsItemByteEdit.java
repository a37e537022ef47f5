/*
 * Byte variant of the editable numeric settings item: createQueryValue wraps a Byte in a
 * ByteProperty for the value to send, and createFromEntry builds a ByteProperty directly from a
 * response entry.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.ByteProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemByteEdit extends SettingsItemNumberEdit<Byte> {

    public SettingsItemByteEdit(final Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Byte> createQueryValue(final Byte value) {
        return new ByteProperty(value);
    }

    @Override
    protected Property<Number> createFromEntry(final QueryResponseEntry entry) {
        return new ByteProperty(entry);
    }

}
