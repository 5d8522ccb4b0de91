package dev.alrarex.hyperspace.mixin;

import com.cobblemon.mod.common.api.tms.TMMoveManager;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.hyperspace.LevelScaling;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * TM learnability ignores the level shift: {@code getLearnableTMsFromPokemon} sees the Pokémon's
 * base level from {@link LevelScaling#baseLevel} instead of its current level.
 */
@Mixin(value = TMMoveManager.class, remap = false)
public abstract class TMMoveManagerMixin {
    /**
     * Only getLevel calls inside getLearnableTMsFromPokemon are redirected. Every other caller
     * still gets the current level.
     */
    @Redirect(method = "getLearnableTMsFromPokemon",
            at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/pokemon/Pokemon;getLevel()I"))
    private int hyperspace_wormholes$baseLevel(Pokemon pokemon) {
        return LevelScaling.baseLevel(pokemon);
    }
}
