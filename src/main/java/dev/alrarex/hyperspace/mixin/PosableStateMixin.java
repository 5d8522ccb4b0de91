package dev.alrarex.hyperspace.mixin;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.hyperspace.Cries;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fallback cry: when a `cry` animation is requested but the current model has none, the cry is
 * played through {@link Cries#play} instead.
 *
 * <p>Injects at {@link PosableState#addFirstAnimation}. If the model HAS a `cry` animation we step
 * aside and let it run normally.
 */
@Mixin(value = PosableState.class, remap = false)
public abstract class PosableStateMixin {
    /** Name of the cry animation. */
    @Unique private static final String CRY = "cry";

    /** For `cry` we check whether the model has an animation by that name; only if absent do we play
     *  the cry ourselves. */
    @Inject(method = "addFirstAnimation", at = @At("HEAD"))
    private void hyperspace_wormholes$fallbackCry(Set<String> animations, CallbackInfo ci) {
        // Returns early for any request without a cry, before the model is touched.
        if (!animations.contains(CRY)) return;
        PosableState state = (PosableState) (Object) this;
        PosableModel model = state.getCurrentModel();
        // If there is no current model, no fallback cry plays. If the model has its own cry
        // animation, it is left to play, which avoids a double cry.
        if (model == null || model.getAnimation(state, CRY, state.getRuntime()) != null) return;
        // Only Pokémon entities get the fallback. The injection never cancels, so
        // addFirstAnimation still runs afterwards.
        if (state.getEntity() instanceof PokemonEntity pokemon) Cries.play(pokemon);
    }
}
