/** Stand-in for Cobblemon's ActionEffectKeyframe: one step of an action effect, and the registry of keyframe types. */
package com.cobblemon.mod.common.api.moves.animations.keyframes;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import kotlin.Unit;

public interface ActionEffectKeyframe {
    Companion Companion = new Companion();

    CompletableFuture<Unit> play(ActionEffectContext context);

    final class Companion {
        /**
         * This stub registers only four keyframe types, while Cobblemon registers many more.
         */
        private final Map<String, Class<? extends ActionEffectKeyframe>> types = new HashMap<>(Map.of(
            "animation", AnimationActionEffectKeyframe.class,
            "entity_particles", EntityParticlesActionEffectKeyframe.class,
            "pause", PauseActionEffectKeyframe.class,
            "remove_holds", RemoveHoldsActionEffectKeyframe.class));

        public Map<String, Class<? extends ActionEffectKeyframe>> getTypes() { return types; }
    }
}
