/** Stand-in for Cobblemon's AnimationActionEffectKeyframe: plays animations on the providers' Pokémon. */
package com.cobblemon.mod.common.api.moves.animations.keyframes;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import kotlin.Unit;

public class AnimationActionEffectKeyframe implements ActionEffectKeyframe {
    private Set<String> animation = new LinkedHashSet<>();

    public Set<String> getAnimation() { return animation; }
    public void setAnimation(Set<String> animation) { this.animation = animation; }

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        // This stub plays nothing and completes at once, while Cobblemon animates the providers'
        // Pokémon.
        return CompletableFuture.completedFuture(Unit.INSTANCE);
    }
}
