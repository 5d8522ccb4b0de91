/*
 * Skips drawing toasts while a cinematic is showing or a boss transition hides the UI.
 */
package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.BossTransition;
import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides toasts while a cinematic is showing or a boss transition hides the UI.
 */
@Mixin(ToastComponent.class)
public abstract class CinematicToastMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideInCinematic(GuiGraphics graphics, CallbackInfo ci) {
        // This checks isShowing rather than isPlaying, as the weather mixin does.
        if (Cinematics.isShowing() || BossTransition.hidesUi()) {
            ci.cancel();
        }
    }
}
