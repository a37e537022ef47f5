/*
 * Wraps a byte-valued property whose JSON holds the number under the "byte_" key and repeats that
 * key in its "type" field. The base constructor calls checkValue to validate the value, and parse
 * reads the min, max and step strings from the edit metadata.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with byte value.
 */
public class ByteProperty extends NumberProperty<Byte> {

    /**
     * Creates ByteProperty object.
     *
     * @param value Property value.
     */
    public ByteProperty(byte value) {
        this(createEntry(value, "byte_"));
    }

    /**
     * Creates ByteProperty object.
     *
     * @param entry Property response.
     */
    public ByteProperty(QueryResponseEntry entry) {
        super(entry, "byte_");
    }

    @Override
    protected Byte checkValue(Object value) {
        // The base check rejects anything that is not a Number, which is what makes the cast below
        // hold.
        super.checkValue(value);
        Number number = (Number) value;

        // The bounds are tested on longValue. For example, 200 fails, while a fractional 127.9
        // truncates to 127 and passes.
        if ((number.longValue() < -128) || (number.longValue() > 127)) {
            throw sneakyThrow(new ValueException("Invalid byte value: " + number));
        }

        return new Byte(number.byteValue());
    }

    @Override
    protected Byte parse(String number) {
        try {
            return Byte.parseByte(number);
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ValueException("Invalid byte value: " + number, e));
        }
    }

    public static Byte defaultValue() {
        return (byte) 0;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
