package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.StaticPokemon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Static Pokémon render at any distance, rather than being culled by the client's render
 * distance check.
 */
@Mixin(PokemonEntity.class)
public abstract class StaticPokemonRenderMixin {

    @Inject(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$always(double distance, CallbackInfoReturnable<Boolean> cir) {
        // Only static Pokémon skip vanilla's distance test; all others get vanilla's answer.
        if (StaticPokemon.is((PokemonEntity) (Object) this)) cir.setReturnValue(true);
    }
}
