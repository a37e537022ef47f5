/*
 * Builds typed Property objects from a QueryResponseEntry and answers type questions about
 * entries. The type comes from the "type" field of the JSON held in the entry's value string, and
 * enum status comes from the entry's edit JSON. Each is* check parses that JSON again, so one
 * create call can parse it up to six times. Construction and parse failures are caught without
 * rethrowing. create and createFromString then return null, while getValue falls back to the
 * type's default value. isEditable and isReadable reuse create and read flags from the Property it
 * builds.
 */
package com.zenlabex.android.service.property;

import android.text.TextUtils;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers.
 */
public class QueryFactory {
    private static final String TAG = LogUtils.tagFor(QueryFactory.class);

    /**
     * Tests types in this order: string_, double_, i16_, i32_, i64_, byte_. Anything else goes to
     * ObjectProperty, including bool_ entries and entries whose type is missing or unparseable.
     * Returns null if the chosen constructor throws ValueException. Unlike createFromString, no
     * edit metadata is attached.
     */
    public static Property<? extends Object> create(QueryResponseEntry entry) {
        Property<? extends Object> property = null;
        // bool entries fall through to ObjectProperty
        if (isString(entry)) {
            try {
                property = new StringProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + StringProperty.class;
            }
        } else if (isDouble(entry)) {
            try {
                property = new DoubleProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + DoubleProperty.class;
            }
        } else if (isInt16(entry)) {
            try {
                property = new ShortProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + ShortProperty.class;
            }
        } else if (isInt32(entry)) {
            try {
                property = new IntegerProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + IntegerProperty.class;
            }
        } else if (isInt64(entry)) {
            try {
                property = new LongProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + LongProperty.class;
            }
        } else if (isByte(entry)) {
            try {
                property = new ByteProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + ByteProperty.class;
            }
        } else {
            try {
                property = new ObjectProperty(entry);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + ObjectProperty.class;
            }
        }

        return property;
    }

    /**
     * The entry decides the type and the parameter supplies the value. Example: for an i16_ entry,
     * "42" gives ShortProperty(42), while "70000" or null makes Short throw NumberFormatException,
     * which is caught, so the result is null. The edit JSON is attached only when a property was
     * built.
     */
    public static Property<? extends Object> createFromString(QueryResponseEntry entry, String parameter) {
        Property<? extends Object> property = null;
        // bool entries fall through to ObjectProperty
        if (isString(entry)) {
            try {
                property = new StringProperty(parameter);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + StringProperty.class;
            }
        } else if (isDouble(entry)) {
            try {
                // Double(String) parses with Double.parseDouble. A null parameter throws
                // NullPointerException here, which is why that exception is caught next to
                // NumberFormatException.
                Double doubleVal = new Double(parameter);
                property = new DoubleProperty(doubleVal.doubleValue());
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + DoubleProperty.class;
            } catch (NumberFormatException | NullPointerException e) {
                String message = "Could not parse " + parameter + " to Double";
            }
        } else if (isInt16(entry)) {
            try {
                // Short accepts -32768 to 32767. Values outside that range throw
                // NumberFormatException and leave property null.
                short shortVal = new Short(parameter);
                property = new ShortProperty(shortVal);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + ShortProperty.class;
            } catch (NumberFormatException e) {
                String message = "Could not parse " + parameter + " to Short";
            }
        } else if (isInt32(entry)) {
            try {
                int intValue = new Integer(parameter);
                property = new IntegerProperty(intValue);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + IntegerProperty.class;
            } catch (NumberFormatException e) {
                String message = "Could not parse " + parameter + " to Integer";
            }
        } else if (isInt64(entry)) {
            try {
                long longValue = new Long(parameter);
                property = new LongProperty(longValue);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + LongProperty.class;
            } catch (NumberFormatException e) {
                String message = "Could not parse " + parameter + " to Long";
            }
        } else if (isByte(entry)) {
            try {
                // Byte accepts only -128 to 127, so "200" fails and yields null.
                byte byteValue = new Byte(parameter);
                property = new ByteProperty(byteValue);
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + ByteProperty.class;
            } catch (NumberFormatException e) {
                String message = "Could not parse " + parameter + " to Byte";
            }
        } else {
            try {
                // The type name from getType is passed along so the generic property keeps the
                // declared type. It is null when the value JSON is empty, invalid or has no
                // "type".
                property = new ObjectProperty(parameter, getType(entry));
            } catch (Property.ValueException e) {
                String message = "Could not create Query of type: " + ObjectProperty.class;
            }
        }

        // If setting the metadata fails, the property is still returned, just without metadata.
        if (property != null) {
            try {
                property.setMetadata(entry.getEdit());
            } catch (JSONException e) {
                String message = "Could not set edit json: " + property.getClass();
            }
        }
        return property;
    }

    /**
     * Parses getValue() as a JSON object and returns its "type" string. Example: a value of
     * {"type":"i32_"} gives "i32_". It returns null for an empty or null value, for text that is
     * not a JSON object, and when "type" is absent, because getString throws JSONException.
     */
    public static String getType(QueryResponseEntry obj) {
        String result = null;
        String nuvoValue = obj.getValue();
        if (!TextUtils.isEmpty(nuvoValue)) {
            try {
                JSONObject nuvoValueJSON = new JSONObject(nuvoValue);
                result = nuvoValueJSON.getString("type");
            } catch (JSONException je) {
                String message = "Could not parse nuvoValue string: " + nuvoValue;
            }
        }
        return result;
    }
    
    /**
     * A null typeName, or a null type from getType, gives false.
     */
    private static boolean hasType(QueryResponseEntry entry, String typeName) {
        if (typeName != null) {
            return typeName.equals(getType(entry));
        }
        return false;
    }
    
    public static boolean isBool(QueryResponseEntry entry) {
        return hasType(entry, "bool_");
    }

    public static boolean isByte(QueryResponseEntry entry) {
        return hasType(entry, "byte_");
    }

    public static boolean isDouble(QueryResponseEntry entry) {
        return hasType(entry, "double_");
    }

    /**
     * Unlike the other checks, this reads the edit JSON rather than the value JSON. Missing, empty
     * or unparseable edit data gives false.
     */
    public static boolean isEnum(QueryResponseEntry obj) {
        String nuvoValue = obj.getEdit();
        if (!TextUtils.isEmpty(nuvoValue)) {
            try {
                JSONObject nuvoValueJSON = new JSONObject(nuvoValue);
                if (nuvoValueJSON.has("type")) {
                    return "enum_".equals(nuvoValueJSON.getString("type"));
                }
            } catch (JSONException je) {
                String message = "Could not parse nuvoValue string: " + nuvoValue;
            }
        }
        return false;
    } 

    public static boolean isInt32(QueryResponseEntry entry) {
        return hasType(entry, "i32_");
    }

    public static boolean isInt64(QueryResponseEntry entry) {
        return hasType(entry, "i64_");
    }

    /**
     * Covers the five integer and floating types only; bool_, string_ and enum_ are not numeric.
     */
    public static boolean isNumeric(QueryResponseEntry entry) {
        return isInt32(entry) || isByte(entry) || isDouble(entry) ||
                isInt16(entry) || isInt64(entry);
    }

    public static boolean isInt16(QueryResponseEntry entry) {
        return hasType(entry, "i16_");
    }

    public static boolean isString(QueryResponseEntry entry) {
        return hasType(entry, "string_");
    }

    /**
     * A null entry gives null. bool_ is checked first here, so booleans get a BooleanProperty,
     * unlike in create. On ValueException the branch returns that class's defaultValue() instead
     * of null. The fallback branch returns the ObjectProperty value's string form rather than the
     * value object itself.
     */
    public static Object getValue(QueryResponseEntry entry) {
        Object object = null;
        if (entry != null) {
            if (isBool(entry)) {
                try {
                    BooleanProperty prop = new BooleanProperty(entry);
                    object = prop.getValue();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + BooleanProperty.class;
                    object = BooleanProperty.defaultValue();
                }
            } else if (isByte(entry)) {
                try {
                    ByteProperty prop = new ByteProperty(entry);
                    object = prop.getValue();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + ByteProperty.class;
                    object = ByteProperty.defaultValue();

                }
            } else if (isDouble(entry)) {
                try {
                    DoubleProperty prop = new DoubleProperty(entry);
                    object = prop.getValue();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + DoubleProperty.class;
                    object = DoubleProperty.defaultValue();

                }
            } else if (isInt16(entry)) {
                try {
                    ShortProperty prop = new ShortProperty(entry);
                    object = prop.getValue();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + ShortProperty.class;
                    object = ShortProperty.defaultValue();

                }
            } else if (isInt32(entry)) {
                try {
                    IntegerProperty prop = new IntegerProperty(entry);
                    object = prop.getValue();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + IntegerProperty.class;
                    object = IntegerProperty.defaultValue();

                }
            } else if (isInt64(entry)) {
                try {
                    LongProperty prop = new LongProperty(entry);
                    object = prop.getValue();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + LongProperty.class;
                    object = LongProperty.defaultValue();

                }
            } else if (isString(entry)) {
                try {
                    StringProperty prop = new StringProperty(entry);
                    object = prop.getValue();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + StringProperty.class;
                    object = StringProperty.defaultValue();
                }
            } else {
                try {
                    ObjectProperty prop = new ObjectProperty(entry);
                    object = prop.getValue().toString();
                } catch (Property.ValueException e) {
                    String message = "Could not create Query of type: " + ObjectProperty.class;
                    object = ObjectProperty.defaultValue();
                }
            }
        }
        return object;

    }    

    /**
     * True only when create succeeds and the resulting property reports isSlider. Because of
     * create's type order, bool entries are judged through ObjectProperty.
     */
    public static boolean isEditable(QueryResponseEntry entry) {
        Property<? extends Object> property = create(entry);
        if (property != null) {
            return property.isSlider();
        }
        return false;
    }

    /**
     * True when the entry's edit metadata marks the value as required. Missing or unparseable
     * metadata gives false.
     */
    public static boolean isRequired(QueryResponseEntry entry) {
        String edit = entry.getEdit();
        if (!TextUtils.isEmpty(edit)) {
            try {
                // optBoolean returns false when "required" is absent, so only an explicit true
                // value marks the entry required.
                return new JSONObject(edit).optBoolean("required", false);
            } catch (JSONException e) {
                String message = "Could not parse edit json: " + edit;
            }
        }
        return false;
    }

    /**
     * The result is the property's isTimeout flag. It is false when create returns null.
     */
    public static boolean isReadable(QueryResponseEntry entry) {
        Property<? extends Object> property = create(entry);
        if (property != null) {
            return property.isTimeout();
        }
        return false;
    }
}
