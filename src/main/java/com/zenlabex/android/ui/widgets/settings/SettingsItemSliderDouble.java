/*
 * Slider row for double settings that builds DoubleProperty values from a Double or from an entry,
 * and steps by 1.0 when the entry's property gives no step.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.DoubleProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemSliderDouble extends SettingsItemSlider<Double> {

    @Override
    protected Double valueAt(int index) {
        // E.g. min 0.5, step 0.25 and index 3 give 1.25; any fractional step works, since index
        // counts whole steps from the minimum.
        return minValue + index * stepValue;
    }

    public SettingsItemSliderDouble(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Double> createQueryValue(Double value) {
        return new DoubleProperty(value);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry entry) {
        return new DoubleProperty(entry);
    }

    @Override
    protected Double getDefaultStepValue() {
        return Double.valueOf("1");
    }
}
