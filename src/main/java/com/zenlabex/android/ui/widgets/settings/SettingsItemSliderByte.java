/*
 * Slider row for byte settings that builds ByteProperty values from a Byte or from an entry, and
 * steps by 1 when the entry's property gives no step.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.ByteProperty;
import com.zenlabex.android.service.property.NumberProperty;
import com.zenlabex.android.service.property.Property;

public class SettingsItemSliderByte extends SettingsItemSlider<Byte> {

    @Override
    protected Byte valueAt(int index) {
        // The sum is computed as int and then cast, so min 10, step 3 and index 5 give 25, and
        // results above 127 wrap around.
        return (byte) (minValue + index * stepValue);
    }

    public SettingsItemSliderByte(Context context) {
        super(context);
    }

    @Override
    protected NumberProperty<Byte> createQueryValue(Byte value) {
        return new ByteProperty(value);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry entry) {
        return new ByteProperty(entry);
    }

    @Override
    protected Byte getDefaultStepValue() {
        return Byte.valueOf("1");
    }
}
