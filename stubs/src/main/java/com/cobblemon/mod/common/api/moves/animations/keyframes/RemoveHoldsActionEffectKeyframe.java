/** Stand-in for Cobblemon's RemoveHoldsActionEffectKeyframe: releases the holds a run placed. */
package com.cobblemon.mod.common.api.moves.animations.keyframes;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import java.util.concurrent.CompletableFuture;
import kotlin.Unit;

public class RemoveHoldsActionEffectKeyframe implements ActionEffectKeyframe {
    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        context.getHolds().clear();
        return CompletableFuture.completedFuture(Unit.INSTANCE);
    }
}
