/*
 * Enumerated setting whose option values are doubles. populateOptions walks the option entries and
 * adds each one, as its value text and title, to the inherited options list. It then shows the
 * title of the option that matches the current value. toQueryValue and createQueryValue turn any
 * number into a DoubleProperty through doubleValue.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.text.TextUtils;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.DoubleProperty;
import com.zenlabex.android.service.property.Property;

import java.util.ArrayList;

public class SettingsItemDoubleEnum extends SettingsItemNumberEnum {

    public SettingsItemDoubleEnum(final Context context) {
        super(context);
    }

    @Override
    protected Property<Number> createFromEntry(final QueryResponseEntry entry) {
        return new DoubleProperty(entry);
    }

    @Override
    protected Property toQueryValue(final Object value) {
        return createQueryValue((Number) value);
    }

    /**
     * Options are matched by text rather than numerically: a value of 0.5 matches an option whose
     * value prints as "0.5", but not one that prints differently. If several options match, the
     * last one wins, and an option without a value is stored with empty text.
     */
    protected void populateOptions(final ArrayList<QueryResponseEntry> optionResponseEntries, final Double value) {
        String valueText = "";

        // determine value text based on the value
        for (QueryResponseEntry optionResponseEntry : optionResponseEntries) {
            Object val = getValueFromEntry(optionResponseEntry);
            String mValueCurr = val != null ? val.toString() : "";
            if (TextUtils.equals(mValueCurr, value.toString())) {
                valueText = optionResponseEntry.getTitle();
            }
            OptionItem optionItem = new OptionItem(mValueCurr, optionResponseEntry.getTitle());
            options.add(optionItem);
        }
        if (!TextUtils.isEmpty(valueText)) {
            // The title of the matched option is shown; with no match nothing is shown.
            showValue(valueText);
        }
    }

    @Override
    protected void populateOptions(final ArrayList optionResponseEntries, final Number value) {
        // The value must actually be a Double, or the cast throws ClassCastException.
        populateOptions(optionResponseEntries, (Double) value);
    }

    protected Property<Number> createQueryValue(final Number value) {
        // Any Number is accepted, so an Integer 3 becomes 3.0.
        return new DoubleProperty(value.doubleValue());
    }

}
