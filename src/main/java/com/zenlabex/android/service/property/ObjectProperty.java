/*
 * Property whose value may be a JSON object, a JSON array or plain text. The string constructor
 * tries the JSON forms first and keeps the raw text as the fallback.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents ZP Object.
 */
public class ObjectProperty extends Property<Object> {

    public ObjectProperty(QueryResponseEntry entry) {
        // The type tag comes from QueryFactory.getType, so the expected key depends on the entry
        // rather than being fixed.
        super(entry, QueryFactory.getType(entry));
    }

    public ObjectProperty(String json, String type) {
        this(createEntry(parseJsonOrString(json), type));
    }

    private static Object parseJsonOrString(String json) {
        Object object;

        // Try to parse input string to a JSON object.
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            object = null;
        }
        if (object != null) {
            return object;
        }

        // Try to parse input string to a JSON array.
        try {
            object = new JSONArray(json);
        } catch (JSONException e) {
            object = null;
        }
        if (object != null) {
            return object;
        }

        return json;
    }

    @Override
    protected Class<Object> getValueClass() {
        return Object.class;
    }

    public static Object defaultValue() {
        return "";
    }

}
