/*
 * Wraps a 64-bit integer property stored under the "i64_" key. The base constructor validates the
 * raw JSON number through checkValue, and parse reads the min, max and step bounds from the
 * metadata.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with long value.
 */
public class LongProperty extends NumberProperty<Long> {

    /**
     * Creates LongProperty object.
     *
     * @param entry Property reponse.
     */
    public LongProperty(QueryResponseEntry entry) {
        super(entry, "i64_");
    }

    /**
     * Creates LongProperty object.
     *
     * @param value Property value.
     */
    public LongProperty(long value) {
        this(createEntry(value, "i64_"));
    }

    @Override
    protected Long checkValue(Object value) {
        super.checkValue(value);
        // longValue drops any fraction, so a raw 3.7 is stored as 3.
        Number number = (Number) value;

        if ((number.longValue() < Long.MIN_VALUE)
                || (number.longValue() > Long.MAX_VALUE)) {
            throw sneakyThrow(new ValueException("Invalid long value: " + number));
        }

        return new Long(number.longValue());
    }

    @Override
    protected Long parse(String number) {
        try {
            // Bound strings such as "1e3" or "2.5" are rejected, because Long.parseLong takes only
            // an optional sign and decimal digits.
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ValueException("Invalid long value: " + number, e));
        }
    }

    public static Long defaultValue() {
        return 0L;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
