package dev.alrarex.wormholes.mixin;

import dev.alrarex.wormholes.client.BossHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.BossHealthOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link BossHud} draw in place of the vanilla boss bars; vanilla is skipped when it does.
 */
@Mixin(BossHealthOverlay.class)
public abstract class BossBarMixin {
    /**
     * draw returns true when BossHud drew the bars, and only then are the vanilla boss bars
     * skipped. When it returns false, vanilla draws as usual.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$bossHud(GuiGraphics graphics, CallbackInfo ci) {
        if (BossHud.draw(graphics, Minecraft.getInstance().getTimer())) ci.cancel();
    }
}
