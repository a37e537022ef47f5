/*
 * Request event carrying an object id plus new and current property values, each kept in the
 * request bundle as the property's JSON text.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.request.ZoneRequest;

public abstract class PropertyChangeEvent extends ZoneRequest {

    public void update(String udn, String id, Property<?> value, Property<?> currentValue) {
        // Both properties are serialized with toString, so the getters return JSON strings, or
        // null before update runs.
        super.setUdn(udn);

        getBundle().putString("object.id", id);
        getBundle().putString("object.value", value.toString());
        getBundle().putString("object.current.value", currentValue.toString());
    }

    public String getCurrentValue() {
        return getBundle().getString("object.current.value");
    }

    public String getObjectId() {
        return getBundle().getString("object.id");
    }

    public String getValue() {
        return getBundle().getString("object.value");
    }

}
