/*
 * Cancels Cobblemon's faint instruction before it runs when NecrozmaFight.holdsUp says the
 * fainting battler's Pokémon must stay standing, so that faint is never applied.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.FaintInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import dev.alrarex.wormholes.ride.NecrozmaFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the faint instruction for a Pokémon that {@link NecrozmaFight} keeps standing.
 */
@Mixin(FaintInstruction.class)
public abstract class BossFaintMixin {
    @Inject(method = "invoke", at = @At("HEAD"), cancellable = true, remap = false)
    private void hyperspace_wormholes$standing(PokemonBattle battle, CallbackInfo ci) {
        // Casting through Object lets the mixin reach the target instruction's own getter.
        BattlePokemon fainting = ((FaintInstruction) (Object) this).getFaintingPokemon();
        // A null fainting battler, or one not held up, lets the instruction run normally.
        if (fainting != null && NecrozmaFight.holdsUp(fainting.getEffectedPokemon())) ci.cancel();
    }
}
