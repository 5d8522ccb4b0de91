/** Stand-in for the MoLang library's MoValue: a value a MoLang expression yields. */
package com.bedrockk.molang.runtime.value;

public interface MoValue {
    Object value();

    default double asDouble() {
        return value() instanceof Number n ? n.doubleValue() : 0;
    }

    default String asString() {
        return String.valueOf(value());
    }

    static MoValue of(Object o) {
        if (o instanceof MoValue v) return v;
        if (o instanceof Number n) return new DoubleValue(n.doubleValue());
        if (o instanceof Boolean b) return b ? DoubleValue.ONE : DoubleValue.ZERO;
        if (o instanceof String s) return new StringValue(s);
        return DoubleValue.ZERO;
    }
}
