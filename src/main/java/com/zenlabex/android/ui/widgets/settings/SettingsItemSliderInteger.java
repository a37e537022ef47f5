/*
 * Integer version of SettingsItemSlider. It wraps values and entries in IntegerProperty, maps a
 * slider position linearly from minValue in steps of stepValue, and uses a default step of 1.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.IntegerProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemSliderInteger extends SettingsItemSlider<Integer> {

    public SettingsItemSliderInteger(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Integer> createQueryValue(Integer newValue) {
        return new IntegerProperty(newValue);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry queryResponseEntry) {
        return new IntegerProperty(queryResponseEntry);
    }

    @Override
    protected Integer valueAt(int position) {
        // Example: minValue 10, stepValue 5 and position 3 give 10 + 3 × 5 = 25.
        return minValue + position * stepValue;
    }

    @Override
    protected Integer getDefaultStepValue() {
        return 1;
    }
}
