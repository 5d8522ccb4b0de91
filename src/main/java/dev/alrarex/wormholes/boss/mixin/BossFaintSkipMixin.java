/*
 * Intercepts each faint instruction before it runs and cancels it when the fainting Pokémon maps
 * to a boss through Bosses.of, so none of its effects apply; every other faint runs as usual.
 */
package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.FaintInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import dev.alrarex.wormholes.boss.Bosses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Boss Pokémon never faint: their faint instruction is skipped.
 */
@Mixin(FaintInstruction.class)
public abstract class BossFaintSkipMixin {

    @Inject(method = "invoke", at = @At("HEAD"), cancellable = true, remap = false)
    private void hyperspace_wormholes$bossStands(PokemonBattle battle, CallbackInfo ci) {
        BattlePokemon fainting = ((FaintInstruction)(Object) this).getFaintingPokemon();
        // A null fainting Pokémon is let through untouched; only a non-null Bosses.of result
        // counts as a boss.
        if (fainting != null && Bosses.of(fainting.getEffectedPokemon()) != null) {
            ci.cancel();
        }
    }
}
