/** Stand-in for Cobblemon's ExpressionLike: a MoLang expression that resolves against a runtime. */
package com.cobblemon.mod.common.api.molang;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.bedrockk.molang.runtime.value.MoValue;

public interface ExpressionLike {
    MoValue resolve(MoLangRuntime runtime);

    default double resolveDouble(MoLangRuntime runtime) {
        return resolve(runtime).asDouble();
    }

    default float resolveFloat(MoLangRuntime runtime) {
        return (float) resolveDouble(runtime);
    }

    default int resolveInt(MoLangRuntime runtime) {
        return (int) resolveDouble(runtime);
    }

    default boolean resolveBoolean(MoLangRuntime runtime) {
        return resolveDouble(runtime) != 0;
    }

    default String resolveString(MoLangRuntime runtime) {
        return resolve(runtime).asString();
    }
}
