/*
 * While a cinematic plays, clears every movement flag and impulse once KeyboardInput has read the
 * keys, so the player does not move, jump or sneak during the shot.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the player still through a cinematic by clearing the movement input after {@code KeyboardInput#tick}.
 */
@Mixin(KeyboardInput.class)
public abstract class CinematicInputMixin extends Input {

    /**
     * At TAIL, the values vanilla computed this tick are replaced before anything reads them.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void hyperspace_wormholes$holdStill(boolean sneaking, float sneakSpeed, CallbackInfo ci) {
        if (!Cinematics.isPlaying()) {
            return;
        }
        this.shiftKeyDown = false;
        this.jumping = false;
        this.right = false;
        this.left = false;
        this.down = false;
        this.up = false;
        // Impulses are zeroed as well as flags, because they are derived from the flags earlier in
        // tick.
        this.leftImpulse = 0.0F;
        this.forwardImpulse = 0.0F;
    }
}
