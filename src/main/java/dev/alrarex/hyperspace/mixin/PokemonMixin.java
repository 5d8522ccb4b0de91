package dev.alrarex.hyperspace.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.hyperspace.Spawns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bosses get 2× HP — both regular and megas. {@link Spawns#isBoss} covers the regular boss
 * flag; {@link Spawns#megaBoss} covers megas.
 */
@Mixin(value = Pokemon.class, remap = false)
public abstract class PokemonMixin {
    /**
     * Injected at RETURN, so every caller of getMaxHealth sees the doubled value.
     */
    @Inject(method = "getMaxHealth", at = @At("RETURN"), cancellable = true)
    private void hyperspace_wormholes$bossHealth(CallbackInfoReturnable<Integer> cir) {
        Pokemon pokemon = (Pokemon) (Object) this;
        // A Pokémon that is both a boss and a mega is still doubled only once. For example, 150
        // becomes 300.
        if (Spawns.isBoss(pokemon) || Spawns.megaBoss(pokemon) != null) {
            cir.setReturnValue(cir.getReturnValue() * 2);
        }
    }
}
