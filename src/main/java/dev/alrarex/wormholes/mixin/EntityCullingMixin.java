package dev.alrarex.wormholes.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.alrarex.wormholes.client.RiderArrivalClient;
import dev.alrarex.wormholes.client.cinematic.UltraBurstCinematic;
import dev.alrarex.wormholes.ride.StaticPokemon;
import dev.alrarex.wormholes.ride.UltraDimensions;
import dev.alrarex.wormholes.ride.UltraZones;
import dev.alrarex.wormholes.ride.WildsShadows;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps entities from being frustum-culled when they are supposed to be seen: emerging riders, the Ultra Burst
 * boss, shadows in ultra zones, other players in ultra dimensions and static Pokémon.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityCullingMixin {

    /**
     * Only the noCulling read changes, so the entities listed here skip the frustum test while
     * others are culled as usual. Shadows count only in an ultra zone, and remote players only in
     * an ultra dimension, since && binds tighter than ||.
     */
    @ModifyExpressionValue(method = "shouldRender",
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/Entity;noCulling:Z"))
    private boolean hyperspace_wormholes$neverCull(boolean noCulling, @Local(argsOnly = true) Entity entity) {
        return noCulling
                || RiderArrivalClient.isEmerging(entity)
                || UltraBurstCinematic.isBoss(entity)
                || WildsShadows.isShadow(entity) && UltraZones.isZone(entity.level())
                || entity instanceof RemotePlayer && UltraDimensions.isUltra(entity.level())
                || StaticPokemon.is(entity);
    }
}
