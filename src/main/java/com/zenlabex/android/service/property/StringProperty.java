/*
 * String-valued property stored under the "string_" key. The base checkValue accepts only String
 * values, so a numeric JSON value is rejected.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with string value.
 */
public class StringProperty extends Property<String> {

    /**
     * Creates StringProperty object.
     *
     * @param entry Property response.
     */
    public StringProperty(QueryResponseEntry entry) {
        super(entry, "string_");
    }

    public StringProperty(String value) {
        // Builds {"string_":value,"type":"string_"} through createEntry and parses it back through
        // the entry constructor.
        this(createEntry(value, "string_"));
    }

    @Override
    protected Class<String> getValueClass() {
        return String.class;
    }

    public static String defaultValue() {
        return "";
    }

}
