/*
 * Wraps a 32-bit integer property stored under the "i32_" key. The base constructor calls
 * checkValue, which first requires a Number and then bounds it to int. The min, max and step
 * metadata strings go through parse.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with integer value.
 */
public class IntegerProperty extends NumberProperty<Integer> {

    /**
     * Creates IntegerProperty.
     *
     * @param value Property value.
     */
    public IntegerProperty(int value) {
        this(createEntry(value, "i32_"));
    }

    /**
     * Creates IntegerProperty.
     *
     * @param entry Property response.
     */
    public IntegerProperty(QueryResponseEntry entry) {
        super(entry, "i32_");
    }

    @Override
    public Integer checkValue(Object value) {
        super.checkValue(value);
        Number number = (Number) value;

        // The range is tested on longValue before narrowing. For example, 3000000000 fails here
        // instead of wrapping around in intValue.
        if ((number.longValue() < Integer.MIN_VALUE)
                || (number.longValue() > Integer.MAX_VALUE)) {
            throw sneakyThrow(new ValueException("Invalid integer value: " + number));
        }

        return new Integer(number.intValue());
    }

    @Override
    protected Integer parse(String number) {
        try {
            // The base constructor uses this for the min, max and step metadata strings. For
            // example, "12" gives 12, while "1.5" becomes a ValueException.
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ValueException("Invalid integer value: " + number, e));
        }
    }

    public static Integer defaultValue() {
        return 0;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
