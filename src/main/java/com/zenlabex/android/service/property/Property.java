/*
 * Base for typed properties read from a query response entry. The entry value is a JSON object
 * that names its type tag in "type" and holds the value under that same tag, while the entry's
 * edit string supplies optional metadata. The constructor parses both, checks the tag and lets the
 * subclass validate the value through getValueClass and checkValue. The metadata then feeds the
 * option, enum, multiline, placeholder, password and slider accessors. createEntry builds such an
 * entry from a plain value for the subclasses' value constructors.
 */
package com.zenlabex.android.service.property;

import android.text.TextUtils;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.utils.BoolParser;
import com.zenlabex.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all ZP properties.
 */
public abstract class Property<T> {
    private static final String LOG_TAG = LogUtils.tagFor(Property.class);

    /**
     * One choice from the metadata "enumOptions" array. Each option needs string title, icon and
     * id fields, and a missing field throws JSONException.
     */
    public static class Option {
        private Option(JSONObject json) throws JSONException {
            title = json.getString("title");
            icon = json.getString("icon");
            id = json.getString("id");
        }

        //
        // Public interface.
        //
        public final String icon;
        public final String id;
        public final String title;
    }

    public enum Type {
        none, iconTitleGrid
    }

    /**
     * Unchecked, so constructors and parsers need not declare it while callers catch it.
     */
    public static class ValueException extends RuntimeException {
        public ValueException(String message) {
            super(message);
        }

        public ValueException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public ValueException(Throwable throwable) {
            super(throwable);
        }
    }

    //
    // Implementation.
    //

    protected Property(QueryResponseEntry entry, String type) {
        // Order matters here: metadata is set before checkType and checkValue, and subclass
        // overrides of checkValue run before the subclass constructor body. Malformed JSON in the
        // value or edit string, or a missing tag key, surfaces as a ValueException.
        try {
            json = new JSONObject(entry.getValue());

            setMetadata(entry.getEdit());
            checkType(type);
            value = checkValue(json.get(type));
            key = entry.getValueUnit();
        } catch (JSONException e) {
            throw sneakyThrow(new ValueException(e));
        }
    }

    //
    // Public interface.
    //

    final String key;

    public List<Option> getOptions() {
        List<Option> result = new ArrayList<>();

        if (metadata != null) {
            // Returns an empty list when there is no metadata or no enumOptions array. An element
            // missing a field ends the loop through the catch, and the options already added are
            // kept.
            try {
                JSONArray options = metadata.getJSONArray("enumOptions");
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    result.add(new Option(option));
                }
            } catch (JSONException ignored) {
                // No such metadata exists.
            }
        }

        return result;
    }

    public String getPath() {
        return getString("enumPath");
    }

    public Type getEnumType() {
        Type result = Type.none;
        String resultString = getString("enumType");
        if (!TextUtils.isEmpty(resultString)) {
            try {
                // valueOf matches the exact constant name, so "iconTitleGrid" maps to its
                // constant, while unknown or differently cased text falls back to none.
                result = Type.valueOf(resultString);
            } catch (IllegalArgumentException e) {
                result = Type.none;
            }
        }

        return result;
    }

    public int getMultiline() {
        // No metadata, a missing key or a value that cannot be read as an int all give the default
        // of one line.
        Integer result = getInt("multiline");
        return (result == null) ? 1 : result;
    }

    public String getPlaceholder() {
        return getString("placeholder");
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    protected abstract Class<T> getValueClass();

    public boolean isPassword() {
        String result = getString("password");
        // Missing or empty metadata "password" means false; otherwise BoolParser decides.
        if (!TextUtils.isEmpty(result)) {
            return BoolParser.parseBoolean(result);
        }

        return false;
    }

    public boolean isSlider() {
        // Reads the "type" field of the edit metadata, not the type tag of the value JSON.
        return TextUtils.equals("slider", getString("type"));
    }

    public boolean isTimeout() {
        return TextUtils.equals("timeout", getString("type"));
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * For example, createEntry(5, "i32_") yields {"i32_":5,"type":"i32_"}, which passes checkType
     * and hands 5 to checkValue. Only the value is set on the entry, not the value unit.
     */
    protected static <T> QueryResponseEntry createEntry(T value, String type) {
        try {
            JSONObject temp = new JSONObject();
            temp.put(type, value);
            temp.put("type", type);

            QueryResponseEntry result = new QueryResponseEntry();
            result.setValue(temp.toString());

            return result;
        } catch (JSONException e) {
            throw sneakyThrow(new ValueException(e));
        }
    }

    protected Integer getInt(String attribute) {
        Integer result = null;

        // Returns null when there is no metadata or no such attribute. A value that getInt cannot
        // convert is also left as null.
        if (metadata != null) {
            try {
                if (metadata.has(attribute)) {
                    result = metadata.getInt(attribute);
                }
            } catch (JSONException e) {
                String message = "Can't extract " + attribute + " from " + metadata;
            }
        }

        return result;
    }

    protected String getString(String attribute) {
        String result = null;

        if (metadata != null) {
            try {
                if (metadata.has(attribute)) {
                    result = metadata.getString(attribute);
                }
            } catch (JSONException e) {
                String message = "Can't extract " + attribute + " from " + metadata;
            }
        }

        return result;
    }

    protected T checkValue(Object value) {
        Class<T> valueClass = getValueClass();

        // isInstance is false for null, so null falls through to the else branch. For example,
        // with a String value class, a raw 5 gives "Expecting a String, got class
        // java.lang.Integer".
        if (valueClass.isInstance(value)) {
            return valueClass.cast(value);
        } else {
            if (value == null) {
                throw sneakyThrow(new ValueException("Expecting a " + valueClass.getSimpleName() + ", got null"));
            }

            throw sneakyThrow(new ValueException("Expecting a " + valueClass.getSimpleName() + ", got "
                    + value.getClass()));
        }
    }

    void setMetadata(String edit) throws JSONException {
        // A null or empty edit string clears the metadata. Text that is not JSON throws
        // JSONException, which the constructor wraps as a ValueException.
        if (!TextUtils.isEmpty(edit)) {
            metadata = new JSONObject(edit);
        } else {
            metadata = null;
        }
    }

    protected void checkType(String expectedType) {
        try {
            // json.getString throws JSONException when "type" is missing, and the catch below
            // turns that into a ValueException.
            if (!expectedType.equals(json.getString("type"))) {
                throw sneakyThrow(new ValueException(String.format("Invalid type value in \"%s\"", json.toString())));
            }
        } catch (JSONException e) {
            throw sneakyThrow(new ValueException(e));
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * The full parsed value object. toString returns it, so this is the text that
     * PropertyChangeEvent stores.
     */
    private final JSONObject json;
    private final T value;
    /**
     * Not final because setMetadata assigns it. Null means there is no edit metadata, and every
     * metadata reader then returns its default.
     */
    private JSONObject metadata;
}
