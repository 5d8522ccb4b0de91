/** Stand-in for the MoLang library's MoStruct: a named group of values and functions. */
package com.bedrockk.molang.runtime.struct;

import com.bedrockk.molang.runtime.MoParams;
import com.bedrockk.molang.runtime.value.MoValue;

public interface MoStruct extends MoValue {
    MoValue get(String key, MoParams params);

    void set(String key, MoValue value);

    @Override
    default Object value() {
        return this;
    }
}
