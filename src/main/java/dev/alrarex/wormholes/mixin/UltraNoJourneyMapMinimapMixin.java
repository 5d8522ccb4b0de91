package dev.alrarex.wormholes.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the JourneyMap minimap in Ultra Space by cancelling its draw at HEAD.
 *
 * <p>Pseudo-mixin, so it only applies when JourneyMap is present; the draw methods are matched
 * with {@code drawMap*} and the injection is optional ({@code require = 0}). */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "journeymap.client.ui.minimap.MiniMap", remap = false)
public class UltraNoJourneyMapMinimapMixin {
    /**
     * Cancels at HEAD, so the minimap draws nothing at all. The wildcard hooks every drawMap
     * overload.
     */
    @Inject(method = "drawMap*", at = @At("HEAD"), cancellable = true, require = 0)
    private void hyperspace_wormholes$notInUltraSpace(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With no client level loaded, the minimap draws normally.
        if (mc.level != null && dev.alrarex.wormholes.ride.UltraZones.isUltraSpace(mc.level)) {
            ci.cancel();
        }
    }
}
