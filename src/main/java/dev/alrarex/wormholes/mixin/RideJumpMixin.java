package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.ride.UltraWarpRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Disables jumping during an ultra ride and while the player is in an ultra warp, by clearing
 * the jump flag after the keyboard input is read.
 */
@Mixin(KeyboardInput.class)
public abstract class RideJumpMixin extends Input {

    /**
     * TAIL runs after the keyboard has set the jump flag, so clearing it holds for this tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void hyperspace_wormholes$noJumpInRide(boolean sneaking, float sneakSpeed, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // A ride blocks jumping on its own; the warp test needs a player and is skipped without
        // one.
        if (RideClient.isActive()
                || (mc.player != null && UltraWarpRules.inWarp(mc.player))) {
            this.jumping = false;
        }
    }
}
