/** Stand-in for the MoLang library's StringValue: a text value. */
package com.bedrockk.molang.runtime.value;

public record StringValue(String value) implements MoValue {
    @Override
    public double asDouble() {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String asString() {
        return value;
    }
}
