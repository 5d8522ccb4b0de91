/** Stand-in for the MoLang library's MoParams: the arguments of a MoLang function call. */
package com.bedrockk.molang.runtime;

import com.bedrockk.molang.runtime.value.DoubleValue;
import com.bedrockk.molang.runtime.value.MoValue;
import java.util.List;

public record MoParams(List<MoValue> params) {
    public MoValue get(int i) {
        return i < params.size() ? params.get(i) : DoubleValue.ZERO;
    }

    public double getDouble(int i) {
        return get(i).asDouble();
    }

    public String getString(int i) {
        return get(i).asString();
    }
}
