/*
 * While a cinematic plays, supplies the shot's field of view and cancels hurt tilt and view
 * bobbing. It also zeroes the player's portal spin each frame. Each hook checks the cinematic on
 * its own, so they need no particular order.
 */
package dev.alrarex.wormholes.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Takes the field of view from the playing cinematic, and turns off hurt tilt, view bobbing and the portal warp
 * while a shot plays.
 */
@Mixin(GameRenderer.class)
public abstract class CinematicProjectionMixin {

    @Inject(method = "getFov", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$cinematicFov(Camera camera, float partialTick, boolean world,
                                                   CallbackInfoReturnable<Double> cir) {
        // Calls with world false keep vanilla's field of view.
        if (!world) {
            return;
        }
        double[] view = Cinematics.camera(partialTick);
        if (view != null) {
            // Index 6 of the view array holds the field of view; returning it at HEAD skips
            // vanilla's calculation entirely.
            cir.setReturnValue(view[6]);
        }
    }

    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$cinematicNoHurtTilt(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        if (Cinematics.isPlaying()) {
            ci.cancel();
        }
    }

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$cinematicNoBob(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        if (Cinematics.isPlaying()) {
            ci.cancel();
        }
    }

    /**
     * Runs at HEAD of every level render, so the spin is cleared before it is read for this frame.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void hyperspace_wormholes$cinematicNoWarp(DeltaTracker delta, CallbackInfo ci) {
        // Clear the portal warp so it doesn't distort the shot
        LocalPlayer player = Minecraft.getInstance().player;
        if (Cinematics.isPlaying() && player != null) {
            player.spinningEffectIntensity = 0.0F;
            // Both the current and previous values are cleared, since any value interpolated
            // between them would otherwise still be nonzero.
            player.oSpinningEffectIntensity = 0.0F;
        }
    }
}
