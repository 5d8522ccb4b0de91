/*
 * Applies OwnEncounters to Cobblemon Pokémon entities. A player the entity is hiddenFrom cannot
 * battle it, and the entity's death loot drops inside OwnEncounters.only for that entity.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PokemonEntity.class)
public abstract class OwnPokemonMixin {

    /**
     * remap is off because canBattle is Cobblemon's own method.
     */
    @Inject(method = "canBattle", at = @At("HEAD"), cancellable = true, remap = false)
    private void hyperspace_wormholes$notTheirs(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (OwnEncounters.hiddenFrom((PokemonEntity) (Object) this, player)) {
            // Forcing false skips Cobblemon's own battle checks for this player.
            cir.setReturnValue(false);
        }
    }

    @WrapMethod(method = "dropAllDeathLoot")
    private void hyperspace_wormholes$onlyTheirs(ServerLevel level, DamageSource source,
                                                 Operation<Void> original) {
        // Wraps the whole drop, so every item and experience orb spawned by vanilla's death loot
        // runs inside the same only call.
        OwnEncounters.only((PokemonEntity) (Object) this, () -> original.call(level, source));
    }
}
