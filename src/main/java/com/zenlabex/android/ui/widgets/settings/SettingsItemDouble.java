/*
 * Double variant of SettingsItemNumber; its createQueryValue wraps the supplied Double in a
 * DoubleProperty for the value sent to the service.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.DoubleProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemDouble extends SettingsItemNumber<Double> {

    public SettingsItemDouble(final Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Double> createQueryValue(final Double value) {
        return new DoubleProperty(value);
    }

    @Override
    protected Property createFromEntry(final QueryResponseEntry entry) {
        throw new AbstractMethodError();
    }
}
