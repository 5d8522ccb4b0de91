/*
 * Lets the ride and arrival features hide or shift the vanilla in-game HUD. While
 * RiderArrivalClient reports watching, the whole HUD pass is cancelled and RideHud draws in its
 * place. While RideClient is active, the hotbar, bars, item name, tooltips, experience level and
 * crosshair are each skipped. Otherwise the first six of those and the four stat bars are drawn
 * inside a pose pushed and translated vertically by RiderArrivalClient.hudAway times 60. Each push
 * is popped right after the original draw, so the offset never reaches later HUD layers.
 */
package dev.alrarex.wormholes.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.client.RideHud;
import dev.alrarex.wormholes.client.RiderArrivalClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class GuiRideBarMixin {

    /**
     * Cancelling at HEAD of render skips every vanilla HUD layer for the frame, not just the ones
     * listed below.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideForEmergence(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        if (RiderArrivalClient.isWatching()) {
            RideHud.render(graphics, delta);
            ci.cancel();
        }
    }

    /**
     * These methods share the (GuiGraphics, DeltaTracker) signature; renderExperienceLevel and
     * renderCrosshair are hidden here but have no slide wrapper below.
     */
    @Inject(method = {
        "renderHotbar", "maybeRenderJumpMeter", "maybeRenderExperienceBar",
        "maybeRenderVehicleHealth", "maybeRenderSelectedItemName",
        "maybeRenderSpectatorTooltip", "renderExperienceLevel", "renderCrosshair"
    }, at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideForRide(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        if (RideClient.isActive()) ci.cancel();
    }

    /**
     * The stat bars take only GuiGraphics, so they need their own handler with this narrower
     * signature.
     */
    @Inject(method = {
        "renderHealthLevel", "renderArmorLevel", "renderFoodLevel", "renderAirLevel"
    }, at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideStatsForRide(GuiGraphics graphics, CallbackInfo ci) {
        if (RideClient.isActive()) ci.cancel();
    }

    @WrapMethod(method = {
        "renderHotbar", "maybeRenderJumpMeter", "maybeRenderExperienceBar",
        "maybeRenderVehicleHealth", "maybeRenderSelectedItemName",
        "maybeRenderSpectatorTooltip"
    })
    private void hyperspace_wormholes$slideBack(GuiGraphics graphics, DeltaTracker delta, Operation<Void> original) {
        // Push, draw, pop stays balanced even when a HEAD injection above cancels the body,
        // because original.call still returns normally.
        slide(graphics, delta);
        original.call(graphics, delta);
        graphics.pose().popPose();
    }

    @WrapMethod(method = {
        "renderHealthLevel", "renderArmorLevel", "renderFoodLevel", "renderAirLevel"
    })
    private void hyperspace_wormholes$slideStatsBack(GuiGraphics graphics, Operation<Void> original) {
        // These methods receive no DeltaTracker, so the client's own timer supplies the partial
        // tick.
        slide(graphics, Minecraft.getInstance().getTimer());
        original.call(graphics);
        graphics.pose().popPose();
    }

    @Unique
    private static void slide(GuiGraphics graphics, DeltaTracker delta) {
        graphics.pose().pushPose();
        // For example, hudAway of 0.5 moves the pieces 30 units; 0 leaves them in place.
        graphics.pose().translate(0.0F, RiderArrivalClient.hudAway(delta.getGameTimeDeltaPartialTick(false)) * 60.0F, 0.0F);
    }
}
