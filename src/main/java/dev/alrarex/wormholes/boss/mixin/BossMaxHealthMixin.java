/*
 * Overrides two Pokémon health paths: max health is replaced whenever Bosses.maxHealth returns a
 * value, and low health writes are raised for Pokémon that Bosses.of recognizes.
 */
package dev.alrarex.wormholes.boss.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.boss.Bosses;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Make boss Pokémon max HP the shared pool, and make sure their health never
 * drops below 1.
 */
@Mixin(Pokemon.class)
public abstract class BossMaxHealthMixin {

    @Inject(method = "getMaxHealth", at = @At("HEAD"), cancellable = true, remap = false)
    private void hyperspace_wormholes$poolMax(CallbackInfoReturnable<Integer> cir) {
        Integer max = Bosses.maxHealth((Pokemon)(Object) this);
        // A null from Bosses.maxHealth means the Pokémon's own max health calculation runs
        // unchanged.
        if (max != null) cir.setReturnValue(max);
    }

    @ModifyVariable(method = "setCurrentHealth", at = @At("HEAD"), argsOnly = true, remap = false)
    private int hyperspace_wormholes$poolFloor(int health) {
        // The argument is rewritten before setCurrentHealth uses it, so 0 or -5 becomes 1 for a
        // boss, while 1 and above pass through.
        return health < 1 && Bosses.of((Pokemon)(Object) this) != null ? 1 : health;
    }
}
