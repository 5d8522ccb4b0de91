/** Stand-in for the MoLang library's MoLangEnvironment: the query, variable, temp and context structs. */
package com.bedrockk.molang.runtime;

import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.bedrockk.molang.runtime.struct.VariableStruct;
import com.bedrockk.molang.runtime.value.MoValue;
import java.util.HashMap;

public class MoLangEnvironment {
    public QueryStruct query = new QueryStruct(new HashMap<>());
    public VariableStruct variable = new VariableStruct();
    public VariableStruct temp = new VariableStruct();
    public VariableStruct context = new VariableStruct();

    public void setSimpleVariable(String name, MoValue value) {
        variable.set(name, value);
    }
}
