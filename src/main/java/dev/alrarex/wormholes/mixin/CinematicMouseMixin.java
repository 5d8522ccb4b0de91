package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.cinematic.Cinematics;
import dev.alrarex.wormholes.ride.UltraWarpRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * No turning through a scripted shot, nor while the player is pinned.
 */
@Mixin(MouseHandler.class)
public abstract class CinematicMouseMixin {

    /**
     * Cancelling at HEAD drops the mouse delta entirely, so the player's facing stays put while
     * the camera is scripted or the view locked.
     */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$noTurning(double delta, CallbackInfo ci) {
        if (Cinematics.isPlaying() || UltraWarpRules.isViewLocked(Minecraft.getInstance().player)) {
            ci.cancel();
        }
    }
}
