package com.zenlabex.android.service.property;

import android.text.TextUtils;

import com.zenlabex.android.service.events.upnp.QueryResponseEntry;

/**
 * Property with number value.
 *
 * @param <R> Actual number type.
 */
public abstract class NumberProperty<R extends Number> extends Property<Number> {

    /**
     * These stay null unless the edit metadata holds a non-empty string for "min", "max" or
     * "step".
     */
    private R minValue;
    private R maxValue;
    private R stepValue;

    /**
     * Creates NumberProperty object.
     *
     * @param entry Property response.
     * @param type  Type of a number.
     */
    protected NumberProperty(QueryResponseEntry entry, String type) {
        // The value has already been read and range-checked by the subclass's checkValue here,
        // before the limits below are parsed.
        super(entry, type);

        String minString = getString("min");
        if (!TextUtils.isEmpty(minString)) {
            // This calls the subclass's parse from the constructor. A malformed string aborts
            // construction with ValueException, e.g. "abc" for an i32_ property.
            minValue = parse(minString);
        }

        String maxString = getString("max");
        if (!TextUtils.isEmpty(maxString)) {
            maxValue = parse(maxString);
        }

        String stepString = getString("step");
        if (!TextUtils.isEmpty(stepString)) {
            stepValue = parse(stepString);
        }
    }

    /**
     * The base check accepts any Number. Each subclass narrows and converts it to R in its own
     * checkValue.
     */
    @Override
    protected final Class<Number> getValueClass() {
        return Number.class;
    }

    @Override
    public final R getValue() {
        // Unchecked cast: it holds because every subclass's checkValue returns an R, e.g. an
        // Integer from the JSON becomes a Long in LongProperty.
        return (R) super.getValue();
    }

    /**
     * Parses value of a particular number type.
     *
     * @param number Number string.
     * @return Parsed number.
     */
    protected abstract R parse(String number);

    /**
     * Returns maximum value.
     *
     * @return Maximum value.
     */
    public R getMaxValue() {
        return maxValue;
    }

    /**
     * Returns minimum value.
     *
     * @return Minimum value.
     */
    public R getMinValue() {
        return minValue;
    }

    /**
     * Returns step value.
     *
     * @return Step value.
     */
    public R getStepValue() {
        return stepValue;
    }

}
