/*
 * Cancels both BattleGUI.render and BattleGUI.renderBackground at their start while
 * Cinematics.isShowing() is true, so neither the battle menus nor the screen background draw over
 * a cinematic. When it is false, both run unchanged.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;

import dev.alrarex.wormholes.client.cinematic.Cinematics;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides Cobblemon's battle interface, and its background, while a cinematic is showing.
 */
@Mixin(BattleGUI.class)
public abstract class CinematicBattleUiMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideForCinematic(GuiGraphics context, int mouseX, int mouseY,
                                                       float delta, CallbackInfo ci) {
        // The check runs on every frame, so the interface returns on the first frame after the
        // cinematic stops showing.
        if (Cinematics.isShowing()) ci.cancel();
    }

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideBackgroundForCinematic(GuiGraphics context, int mouseX, int mouseY,
                                                                 float delta, CallbackInfo ci) {
        // The background has its own check, so it is suppressed through its own method as well as
        // through render.
        if (Cinematics.isShowing()) ci.cancel();
    }
}
