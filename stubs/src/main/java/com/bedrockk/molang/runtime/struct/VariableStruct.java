/** Stand-in for the MoLang library's VariableStruct: variables kept by name. */
package com.bedrockk.molang.runtime.struct;

import com.bedrockk.molang.runtime.MoParams;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.bedrockk.molang.runtime.value.MoValue;
import java.util.HashMap;
import java.util.Map;

public class VariableStruct implements MoStruct {
    private final Map<String, MoValue> map = new HashMap<>();

    @Override
    public MoValue get(String key, MoParams params) {
        return map.getOrDefault(key, DoubleValue.ZERO);
    }

    @Override
    public void set(String key, MoValue value) {
        map.put(key, value);
    }
}
