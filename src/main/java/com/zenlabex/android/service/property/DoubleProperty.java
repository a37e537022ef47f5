/*
 * Wraps a double-valued property stored under the "double_" key. The base constructor validates it
 * through checkValue, and the min, max and step bounds are parsed from the metadata.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with double value.
 */
public class DoubleProperty extends NumberProperty<Double> {

    /**
     *  Creates DoubleProperty object.
     *
     * @param entry Property response.
     */
    public DoubleProperty(QueryResponseEntry entry) {
        super(entry, "double_");
    }

    /**
     * Creates DoubleProperty object.
     *
     * @param value Property value.
     */
    public DoubleProperty(double value) {
        this(createEntry(value, "double_"));
    }

    @Override
    protected Number checkValue(Object value) {
        Number number = (Number) value;

        // Only infinities lie beyond ±Double.MAX_VALUE, so they are rejected. NaN fails both
        // comparisons and passes.
        if ((number.doubleValue() < -Double.MAX_VALUE)
                || (number.doubleValue() > Double.MAX_VALUE)) {
            throw sneakyThrow(new ValueException("Invalid double value: " + number));
        }

        return new Double(number.doubleValue());
    }

    @Override
    protected Double parse(String number) {
        try {
            // Accepts any text that Double.parseDouble accepts, such as "0.5" or "1e3". Any other
            // text becomes a ValueException that holds the NumberFormatException.
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ValueException("Invalid double value: " + number, e));
        }
    }

    public static Double defaultValue() {
        return 0.0;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Never returns. The RuntimeException return type lets callers write throw
        // sneakyThrow(...), so the compiler treats that branch as ending there.
        throw (E) thrown;
    }

}
