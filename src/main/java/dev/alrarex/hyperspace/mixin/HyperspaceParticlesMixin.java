/*
 * Whenever HyperspaceGrey.holdParticles() returns true, the particle engine's render call is
 * cancelled before it starts, so no particle is drawn at that point in the frame.
 */
package dev.alrarex.hyperspace.mixin;

import dev.alrarex.hyperspace.HyperspaceGrey;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds particles back from the greyscale world render while {@link HyperspaceGrey#holdParticles}
 * says so; its colour pass draws them afterwards.
 */
@Mixin(ParticleEngine.class)
public abstract class HyperspaceParticlesMixin {

    /**
     * The injection sits at the head and is cancellable, so cancelling skips every particle this
     * call would draw; when the check is false the method runs unchanged.
     */
    @Inject(method = "render(Lnet/minecraft/client/renderer/LightTexture;Lnet/minecraft/client/Camera;F)V",
            at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hold(LightTexture lightTexture, Camera camera, float partialTick, CallbackInfo ci) {
        if (HyperspaceGrey.holdParticles()) ci.cancel();
    }
}
