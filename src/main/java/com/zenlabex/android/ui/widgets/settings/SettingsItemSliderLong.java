/*
 * Long version of SettingsItemSlider. It wraps values and entries in LongProperty, maps a slider
 * position linearly from minValue in steps of stepValue, and uses a default step of 1L.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.LongProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemSliderLong extends SettingsItemSlider<Long> {

    public SettingsItemSliderLong(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Long> createQueryValue(Long newValue) {
        return new LongProperty(newValue);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry queryResponseEntry) {
        return new LongProperty(queryResponseEntry);
    }

    @Override
    protected Long valueAt(int position) {
        // position is widened to long before multiplying. For example, minValue 100, stepValue 50
        // and position 4 give 300.
        return minValue + position * stepValue;
    }

    @Override
    protected Long getDefaultStepValue() {
        return 1L;
    }
}
