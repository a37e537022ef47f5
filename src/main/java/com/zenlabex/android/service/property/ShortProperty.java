/*
 * Wraps a 16-bit integer property stored under the "i16_" key. checkValue first requires a Number
 * through the base check and then bounds it to the short range. parse reads the min, max and step
 * metadata strings.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with short value.
 */
public class ShortProperty extends NumberProperty<Short> {

    /**
     * Creates ShortProperty object.
     *
     * @param entry Property response.
     */
    public ShortProperty(QueryResponseEntry entry) {
        super(entry, "i16_");
    }

    /**
     * Creates ShortProperty object.
     *
     * @param value Property value.
     */
    public ShortProperty(short value) {
        this(createEntry(value, "i16_"));
    }

    @Override
    protected Short checkValue(Object value) {
        super.checkValue(value);
        Number number = (Number) value;

        // The bounds are tested on longValue. For example, 40000 fails, while -32768.5 truncates
        // to -32768 and passes.
        if ((number.longValue() < -32768) || (number.longValue() > 32767)) {
            throw sneakyThrow(new ValueException("Invalid short value: " + number));
        }

        return new Short(number.shortValue());
    }

    @Override
    protected Short parse(String number) {
        try {
            // A bound string such as "40000" or "1.5" becomes a ValueException that wraps the
            // NumberFormatException.
            return Short.parseShort(number);
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ValueException("Invalid short value: " + number, e));
        }
    }

    public static Short defaultValue() {
        return (short) 0;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The RuntimeException return type lets callers write throw sneakyThrow(...); the method
        // itself always throws.
        throw (E) thrown;
    }

}
