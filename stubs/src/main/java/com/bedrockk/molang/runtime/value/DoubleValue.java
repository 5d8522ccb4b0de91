/** Stand-in for the MoLang library's DoubleValue: a number. */
package com.bedrockk.molang.runtime.value;

/**
 * Every value here is a plain double that holds no state beyond its number.
 */
public class DoubleValue implements MoValue {
    public static final DoubleValue ZERO = new DoubleValue(0);
    public static final DoubleValue ONE = new DoubleValue(1);
    private final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    public DoubleValue(boolean value) {
        this(value ? 1 : 0);
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public double asDouble() {
        return value;
    }

    @Override
    public String asString() {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
