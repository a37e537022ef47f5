/*
 * Integer variant of SettingsItemNumber; its createQueryValue wraps the supplied Integer in an
 * IntegerProperty for the value sent to the service.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.IntegerProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemInteger extends SettingsItemNumber<Integer> {

    public SettingsItemInteger(final Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Integer> createQueryValue(final Integer value) {
        return new IntegerProperty(value);
    }

    @Override
    protected Property createFromEntry(final QueryResponseEntry entry) {
        throw new AbstractMethodError();
    }

}
