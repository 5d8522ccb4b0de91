/** Stand-in for Cobblemon's MoLangExtensions.kt top-level functions. */
package com.cobblemon.mod.common.util;

import com.bedrockk.molang.MoLang;
import com.cobblemon.mod.common.api.molang.ExpressionLike;

public final class MoLangExtensionsKt {
    private MoLangExtensionsKt() {
    }

    public static ExpressionLike asExpressionLike(String source) {
        MoLang.Expression expression = MoLang.parse(source);
        return expression::evaluate;
    }
}
