/** Stand-in for Cobblemon's PauseActionEffectKeyframe: waits a number of seconds. */
package com.cobblemon.mod.common.api.moves.animations.keyframes;

import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.scheduling.SchedulingFunctionsKt;
import com.cobblemon.mod.common.util.MoLangExtensionsKt;
import java.util.concurrent.CompletableFuture;
import kotlin.Unit;

public class PauseActionEffectKeyframe implements ActionEffectKeyframe {
    private ExpressionLike pause = MoLangExtensionsKt.asExpressionLike("0");

    public ExpressionLike getPause() { return pause; }
    public void setPause(ExpressionLike pause) { this.pause = pause; }

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        return SchedulingFunctionsKt.delayedFuture(pause.resolveFloat(context.getRuntime()));
    }
}
