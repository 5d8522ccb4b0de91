/*
 * Stops every call to move on an entity that UltraWarpRules reports as pinned, whatever its
 * movement type or vector.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.UltraWarpRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels all movement of an entity pinned in the tunnel.
 */
@Mixin(Entity.class)
public abstract class EntityMoveMixin {

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$pinInTunnel(MoverType type, Vec3 movement, CallbackInfo ci) {
        // Cancelling at HEAD drops the whole movement vector this call, so a pinned entity's
        // position does not change through move.
        if (UltraWarpRules.isPinned((Entity) (Object) this)) {
            ci.cancel();
        }
    }
}
