/*
 * Choice settings row for long values: the base browses the entry's option list, then calls
 * populateOptions here, which builds one option per browsed entry and shows the title of the one
 * matching the current value.
 */
package com.zenlabex.android.ui.widgets.settings;

import android.content.Context;
import android.text.TextUtils;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.service.property.LongProperty;
import com.zenlabex.android.service.property.Property;

import java.util.ArrayList;

public class SettingsItemLongEnum extends SettingsItemNumberEnum<Long> {

    public SettingsItemLongEnum(Context context) {
        super(context);
    }

    @Override
    protected Property<Number> createFromEntry(QueryResponseEntry entry) {
        return new LongProperty(entry);
    }

    @Override
    protected void populateOptions(ArrayList<QueryResponseEntry> contentEntries, Long currentValue) {
        String currentLabel = "";
        for (QueryResponseEntry contentEntry : contentEntries) {
            // Options are matched by string form, so a current value of 3 matches an entry whose
            // value prints as "3"; an entry without a number gets an empty value string and cannot
            // match.
            Number value = getValueFromEntry(contentEntry);
            String valueString = value != null ? value.toString() : "";
            if (TextUtils.equals(valueString, currentValue.toString())) {
                currentLabel = contentEntry.getTitle();
            }
            OptionItem item = new OptionItem(valueString, contentEntry.getTitle());
            options.add(item);
        }
        if (!TextUtils.isEmpty(currentLabel)) {
            // The matched title is shown.
            showValue(currentLabel);
        }
    }

    @Override
    protected Property<Number> toQueryValue(Number value) {
        // Narrows any Number with longValue, so a Double 2.7 is sent as 2.
        return new LongProperty(value.longValue());
    }

}
