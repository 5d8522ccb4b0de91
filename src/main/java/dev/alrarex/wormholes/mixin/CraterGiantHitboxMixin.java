/*
 * Lets CraterGiants supply the size of a Pokémon's body. When the synced aspects change on a
 * Pokémon that CraterGiants says shows filling, the size is recomputed so the new body takes
 * effect.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.CraterGiants;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives a crater giant its own body size, and refreshes it when its synced aspects change.
 */
@Mixin(PokemonEntity.class)
public abstract class CraterGiantHitboxMixin {

    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$craterBody(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        // A null body means this Pokémon gets no override and vanilla's dimensions for the pose
        // apply.
        EntityDimensions body = CraterGiants.body((PokemonEntity) (Object) this);
        if (body != null) {
            cir.setReturnValue(body);
        }
    }

    @Inject(method = "onSyncedDataUpdated(Lnet/minecraft/network/syncher/EntityDataAccessor;)V", at = @At("TAIL"))
    private void hyperspace_wormholes$craterBodyAgain(EntityDataAccessor<?> data, CallbackInfo ci) {
        PokemonEntity self = (PokemonEntity) (Object) this;
        // Only an aspects update matters, because getDimensions is not called again on its own
        // after aspects change.
        if (data.equals(PokemonEntity.getASPECTS()) && CraterGiants.showsFilling(self)) {
            // refreshDimensions calls getDimensions again, which reaches the override above.
            self.refreshDimensions();
        }
    }
}
