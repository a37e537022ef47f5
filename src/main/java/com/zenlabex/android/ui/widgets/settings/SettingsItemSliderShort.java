/*
 * Short version of SettingsItemSlider. It wraps values and entries in ShortProperty, maps a slider
 * position linearly from minValue in steps of stepValue, and uses a default step of 1.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.ShortProperty;

public class SettingsItemSliderShort extends SettingsItemSlider<Short> {

    public SettingsItemSliderShort(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Short> createQueryValue(Short newValue) {
        return new ShortProperty(newValue);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry queryResponseEntry) {
        return new ShortProperty(queryResponseEntry);
    }

    @Override
    protected Short valueAt(int position) {
        // The arithmetic runs in int and the result is cast back to short. For example, minValue
        // 0, stepValue 2 and position 4 give 8.
        return (short) (minValue + position * stepValue);
    }

    @Override
    protected Short getDefaultStepValue() {
        // Parses the string "1", giving a step of one.
        return Short.valueOf("1");
    }
}
