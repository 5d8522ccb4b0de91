/** Stand-in for Cobblemon's EntityParticlesActionEffectKeyframe: a particle effect on the entities its condition accepts. */
package com.cobblemon.mod.common.api.moves.animations.keyframes;

import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.util.MoLangExtensionsKt;
import java.util.concurrent.CompletableFuture;
import kotlin.Unit;

public class EntityParticlesActionEffectKeyframe implements ActionEffectKeyframe, EntityConditionalActionEffectKeyframe {
    private String effect;
    private ExpressionLike entityCondition = MoLangExtensionsKt.asExpressionLike("true");
    private ExpressionLike delay = MoLangExtensionsKt.asExpressionLike("0");

    public String getEffect() { return effect; }
    public void setEffect(String effect) { this.effect = effect; }
    public ExpressionLike getDelay() { return delay; }
    public void setDelay(ExpressionLike delay) { this.delay = delay; }
    public void setEntityCondition(ExpressionLike entityCondition) { this.entityCondition = entityCondition; }

    @Override
    public ExpressionLike getEntityCondition() { return entityCondition; }

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        // This stub spawns no particles, unlike Cobblemon, which plays the effect on the entities
        // the condition accepts.
        return CompletableFuture.completedFuture(Unit.INSTANCE);
    }
}
