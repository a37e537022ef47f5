/*
 * Enumerated setting whose option values are integers. populateOptions walks the option entries
 * and adds each one, as its value text and title, to the inherited options list. It then shows the
 * title of the option that matches the current value. toQueryValue and createQueryValue turn any
 * number into an IntegerProperty by taking its intValue.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.text.TextUtils;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.IntegerProperty;
import com.zenlabex.android.service.property.Property;

import java.util.ArrayList;

public class SettingsItemIntegerEnum extends SettingsItemNumberEnum {

    public SettingsItemIntegerEnum(final Context context) {
        super(context);
    }

    @Override
    protected Property<Number> createFromEntry(final QueryResponseEntry entry) {
        return new IntegerProperty(entry);
    }

    @Override
    protected Property toQueryValue(final Object value) {
        return createQueryValue((Number) value);
    }

    /**
     * Options are matched by text, so an option matches when the toString of its value equals
     * value.toString(). For example, with options 1 "Low" and 2 "High" and a value of 2, "High" is
     * shown. If several options match, the last one wins, and an option without a value is stored
     * with empty text.
     */
    protected void populateOptions(final ArrayList<QueryResponseEntry> optionResponseEntries, final Integer value) {
        String valueText = "";

        // determine value text based on the value
        for (QueryResponseEntry optionResponseEntry : optionResponseEntries) {
            Number val = (Number) getValueFromEntry(optionResponseEntry);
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
        // The value must actually be an Integer, or the cast throws ClassCastException.
        populateOptions(optionResponseEntries, (Integer) value);
    }

    protected Property<Number> createQueryValue(final Number value) {
        // intValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        return new IntegerProperty(value.intValue());
    }

}
