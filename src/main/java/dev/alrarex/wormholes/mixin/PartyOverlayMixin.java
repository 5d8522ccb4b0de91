/*
 * Hides the Cobblemon party overlay while a ride is active, and shifts its drawing to the left by
 * an amount that RiderArrivalClient reports each frame. Both hooks target the same render method.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.gui.PartyOverlay;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.alrarex.wormholes.client.RideClient;
import dev.alrarex.wormholes.client.RiderArrivalClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While an ultra ride is playing the Pokémon party card is hidden.
 */
@Mixin(PartyOverlay.class)
public abstract class PartyOverlayMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$hideForRide(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        // Cancelling at the head means no part of the card is drawn while RideClient reports an
        // active ride.
        if (RideClient.isActive()) ci.cancel();
    }

    /**
     * Slides the party card off to the left by the amount {@link RiderArrivalClient} reports.
     */
    @WrapMethod(method = "render")
    private void hyperspace_wormholes$slideBack(GuiGraphics graphics, DeltaTracker delta,
                                                Operation<Void> original) {
        // Reading hudAway with the frame's partial tick lets the slide move smoothly between
        // ticks.
        float away = RiderArrivalClient.hudAway(delta.getGameTimeDeltaPartialTick(false));
        graphics.pose().pushPose();
        // The shift is away × 100 units to the left. For example, away 0.25 moves the card 25
        // units and away 1 moves it 100.
        graphics.pose().translate(away * -100f, 0f, 0f);
        original.call(graphics, delta);
        // Popping restores the pose pushed above, so HUD elements drawn after the party card are
        // not shifted as well.
        graphics.pose().popPose();
    }
}
