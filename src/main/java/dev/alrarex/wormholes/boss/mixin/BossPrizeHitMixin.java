/*
 * Filters and reports projectile hits for the own-encounter logic. canHitEntity is forced false
 * when OwnEncounters says the target is hidden from the projectile's owner or kept apart from the
 * projectile. Every entity hit is handed to OwnEncounters.join before the normal hit handling
 * runs.
 */
package dev.alrarex.wormholes.boss.mixin;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Projectiles cannot hit entities hidden from their owner or kept apart from them,
 * and an entity hit is passed on to the own-encounter logic.
 */
@Mixin(Projectile.class)
public abstract class BossPrizeHitMixin {

    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$ownPrizeOnly(Entity target, CallbackInfoReturnable<Boolean> cir) {
        Projectile self = (Projectile)(Object) this;
        // getOwner can be null for an ownerless projectile; hiddenFrom receives that value as it
        // is.
        if (OwnEncounters.hiddenFrom(target, self.getOwner()) || OwnEncounters.apart(self, target)) cir.setReturnValue(false);
    }

    @Inject(method = "onHit", at = @At("HEAD"))
    private void hyperspace_wormholes$join(HitResult hit, CallbackInfo ci) {
        // Block and miss hits are ignored; only entity hits reach join.
        if (hit instanceof EntityHitResult target) OwnEncounters.join((Projectile)(Object) this, target.getEntity());
    }
}
