/*
 * Replaces the game's field of view with the ride camera's value while a ride runs, but only for
 * calls that ask for the FOV setting.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.RideCamera;
import dev.alrarex.wormholes.client.RideClient;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Uses the ride camera's FOV during a ride, where the FOV setting applies.
 */
@Mixin(GameRenderer.class)
public abstract class RideFovMixin {

    /**
     * Setting a return value at HEAD skips vanilla's own FOV calculation entirely for that call.
     */
    @Inject(method = "getFov", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$rideFov(Camera camera, float partialTick, boolean useFovSetting,
                                              CallbackInfoReturnable<Double> cir) {
        // Calls with useFovSetting false still get vanilla's result, even during a ride.
        if (useFovSetting && RideClient.isActive()) {
            // RideCamera.fov returns a float, so it is widened to match the Double the method
            // returns.
            cir.setReturnValue((double) RideCamera.fov(partialTick));
        }
    }
}
