/*
 * Byte variant of SettingsItemNumber; its createQueryValue wraps the supplied Byte in a
 * ByteProperty for the value sent to the service.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.ByteProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemByte extends SettingsItemNumber<Byte> {

    public SettingsItemByte(final Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Byte> createQueryValue(final Byte value) {
        return new ByteProperty(value);
    }

    @Override
    protected Property createFromEntry(final QueryResponseEntry entry) {
        throw new AbstractMethodError();
    }

}
