/*
 * Cancels Cobblemon's BattleMusicController.initializeMusic before it does anything whenever
 * UltraWorldMusic.keepsThemeOver accepts the incoming battle music, so the theme already playing
 * continues. Otherwise the method runs unchanged.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.sound.BattleMusicController;
import com.cobblemon.mod.common.client.sound.instances.BattleMusicInstance;

import dev.alrarex.wormholes.client.UltraWorldMusic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the theme already playing instead of starting Cobblemon's new battle music, whenever
 * {@link UltraWorldMusic#keepsThemeOver(BattleMusicInstance)} says so.
 */
@Mixin(value = BattleMusicController.class, remap = false)
public abstract class BattleMusicKeepThemeMixin {
    @Inject(method = "initializeMusic", at = @At("HEAD"), cancellable = true)
    private void hyperspace_wormholes$keepTheme(BattleMusicInstance newMusic, CallbackInfo ci) {
        // The decision is made per incoming music instance, so some battles may still start their
        // own music.
        if (UltraWorldMusic.keepsThemeOver(newMusic)) ci.cancel();
    }
}
