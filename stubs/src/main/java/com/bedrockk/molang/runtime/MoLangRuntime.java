/** Stand-in for the MoLang library's MoLangRuntime: evaluates parsed MoLang against its environment. */
package com.bedrockk.molang.runtime;

import com.bedrockk.molang.MoLang;
import com.bedrockk.molang.runtime.value.MoValue;

public class MoLangRuntime {
    private MoLangEnvironment environment = new MoLangEnvironment();

    public MoLangEnvironment getEnvironment() {
        return environment;
    }

    public MoValue execute(MoLang.Expression expression) {
        return expression.evaluate(this);
    }
}
