/*
 * Gateway info property whose value, stored under the "nuvoGatewaysInfo" tag, is always kept as
 * text.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Represents ZP gateway info property.
 */
public class GatewayInfoProperty extends Property<String> {

    public GatewayInfoProperty(QueryResponseEntry entry) {
        super(entry, "nuvoGatewaysInfo");
    }

    @Override
    protected String checkValue(Object value) {
        // Any raw value, such as a JSON object, is turned into its toString text before the String
        // check, so any non-null value passes.
        String stringValue = value.toString();

        return super.checkValue(stringValue);
    }

    @Override
    protected Class<String> getValueClass() {
        return String.class;
    }

}
