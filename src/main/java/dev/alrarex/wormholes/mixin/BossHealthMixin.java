package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.wormholes.ride.NecrozmaFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Health never goes below one for a Pokémon that {@link NecrozmaFight} holds up.
 */
@Mixin(Pokemon.class)
public abstract class BossHealthMixin {
    /**
     * The argument is rewritten before the method body runs. While held up, zero or negative
     * health becomes 1, so −5 becomes 1.
     */
    @ModifyVariable(method = "setCurrentHealth", at = @At("HEAD"), argsOnly = true, remap = false)
    private int hyperspace_wormholes$holdUp(int health) {
        return health < 1 && NecrozmaFight.holdsUp((Pokemon) (Object) this) ? 1 : health;
    }
}
