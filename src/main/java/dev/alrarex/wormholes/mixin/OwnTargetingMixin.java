/*
 * Makes any TargetingConditions test fail when OwnEncounters.apart reports the targeter and target
 * apart, so a vanilla target check that goes through this test turns down that pair.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.ride.OwnEncounters;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TargetingConditions.class)
public abstract class OwnTargetingMixin {

    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$unseen(LivingEntity targeter, LivingEntity target,
                                             CallbackInfoReturnable<Boolean> cir) {
        // Vanilla lets the targeter be null here, and it is handed to apart as-is.
        if (OwnEncounters.apart(targeter, target)) cir.setReturnValue(false);
    }
}
