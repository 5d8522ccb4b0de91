/** Stand-in for the MoLang library's QueryStruct: functions a MoLang query calls by name. */
package com.bedrockk.molang.runtime.struct;

import com.bedrockk.molang.runtime.MoParams;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.bedrockk.molang.runtime.value.MoValue;
import java.util.HashMap;
import java.util.function.Function;

public class QueryStruct implements MoStruct {
    private final HashMap<String, Function<MoParams, Object>> functions;

    public QueryStruct(HashMap<String, Function<MoParams, Object>> functions) {
        this.functions = functions;
    }

    public QueryStruct addFunction(String name, Function<MoParams, Object> function) {
        functions.put(name, function);
        return this;
    }

    @Override
    public MoValue get(String key, MoParams params) {
        Function<MoParams, Object> f = functions.get(key);
        return f == null ? DoubleValue.ZERO : MoValue.of(f.apply(params));
    }

    @Override
    public void set(String key, MoValue value) {
        // Stores the value as a constant function here, whereas the MoLang library throws when a
        // query value is set.
        functions.put(key, p -> value);
    }
}
