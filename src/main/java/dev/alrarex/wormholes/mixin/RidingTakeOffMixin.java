package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.api.riding.RidingStyle;
import com.cobblemon.mod.common.api.riding.behaviour.ActiveRidingContext;
import com.cobblemon.mod.common.api.riding.behaviour.RidingController;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.wormholes.ride.Mounts;
import dev.alrarex.wormholes.ride.UltraWarpRules;
import dev.alrarex.wormholes.ride.UltraZones;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a flying mount start an AIR ride on the spot when it is mounted in mid-air, and keeps
 * mounts from taking off where {@link UltraZones} forbids flying.
 */
@Mixin(value = RidingController.class, remap = false)
public abstract class RidingTakeOffMixin {

    @Shadow @Final private PokemonEntity entity;

    @Shadow private ActiveRidingContext context;

    /**
     * With no riding context yet, an unpinned mount that is neither on the ground nor in water
     * or lava switches straight to AIR if it is an allowed flying mount.
     */
    @Inject(method = "checkForNewTransition", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$startFlyingInMidAir(LivingEntity driver, CallbackInfoReturnable<RidingStyle> cir) {
        // Once a context exists, Cobblemon's own transitions decide. Without a driver or while
        // pinned, nothing changes here.
        if (this.context != null || driver == null || UltraWarpRules.isPinned(this.entity)) {
            return;
        }
        net.minecraft.world.level.Level rideLevel = this.entity.level();
        // Checked before any AIR style, so a no-fly zone never gets a mid-air start.
        if (UltraZones.noFlying(rideLevel, this.entity.getX(), this.entity.getZ())) {
            return;
        }
        // Grounded mounts and mounts in water or lava are left to Cobblemon's own transitions.
        if (this.entity.onGround()
                || this.entity.isInWater()
                || this.entity.isInLava()) {
            return;
        }
        if (!Mounts.isAllowed(this.entity.getPokemon())) {
            return;
        }
        // Mounts that are allowed but cannot fly fall through to Cobblemon's own choice.
        if (Mounts.canFly(this.entity.getPokemon())) {
            cir.setReturnValue(RidingStyle.AIR);
        }
    }

    /**
     * Refuses the transition to AIR where {@link UltraZones} forbids flying.
     */
    @Inject(method = "canTransitionToAir", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noTakingOff(LivingEntity driver, CallbackInfoReturnable<Boolean> cir) {
        // This also blocks take-off from the ground, which the mid-air start does not cover.
        if (UltraZones.noFlying(this.entity.level(), this.entity.getX(), this.entity.getZ())) {
            cir.setReturnValue(false);
        }
    }
}
