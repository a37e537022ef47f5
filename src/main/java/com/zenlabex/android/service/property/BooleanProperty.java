package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with boolean value.
 */
public class BooleanProperty extends Property<Boolean> {

    /**
     * Creates BooleanProperty object.
     *
     * @param entry Property response.
     */
    public BooleanProperty(QueryResponseEntry entry) {
        // The entry's JSON must have "type" equal to "bool_" and hold a Boolean under the "bool_"
        // key. Anything else throws ValueException.
        super(entry, "bool_");
    }

    /**
     * Creates BooleanProperty object.
     *
     * @param value Property value.
     */
    public BooleanProperty(boolean value) {
        // The built entry has no edit metadata, so every metadata getter returns its default.
        this(createEntry(value, "bool_"));
    }

    @Override
    protected Class<Boolean> getValueClass() {
        return Boolean.class;
    }

    public static Boolean defaultValue() {
        return false;
    }

}
