package dev.alrarex.wormholes.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides Xaero's minimap in Ultra Space by cancelling its render at HEAD.
 *
 * <p>Pseudo-mixin, so it only applies when Xaero's minimap is present; the render methods are
 * matched with {@code render*} and the injection is optional ({@code require = 0}). */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "xaero.hud.minimap.module.MinimapRenderer", remap = false)
public class UltraNoXaeroMinimapMixin {
    /**
     * Cancels at HEAD, so the minimap renders nothing at all. The wildcard hooks every render
     * overload.
     */
    @Inject(method = "render*", at = @At("HEAD"), cancellable = true, require = 0)
    private void hyperspace_wormholes$notInUltraSpace(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With no client level loaded, the minimap renders normally.
        if (mc.level != null && dev.alrarex.wormholes.ride.UltraZones.isUltraSpace(mc.level)) {
            ci.cancel();
        }
    }
}
