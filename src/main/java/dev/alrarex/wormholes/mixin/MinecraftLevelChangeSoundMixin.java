/*
 * Wraps the blanket SoundManager.stop call in Minecraft.updateScreenAndTick. If UltraWormholeMusic
 * has no current sound, or that sound is not active, the original stop runs unchanged. Otherwise
 * vanilla music is stopped through UltraWormholeMusic.stopVanilla, and then every sound in the
 * engine's instance-to-channel map is stopped one by one, except the wormhole music and
 * UltraWorldMusic's current theme. The sound engine and its map are reached through two accessor
 * mixins.
 */
package dev.alrarex.wormholes.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.alrarex.wormholes.client.UltraWorldMusic;
import dev.alrarex.wormholes.client.UltraWormholeMusic;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Minecraft.class)
public abstract class MinecraftLevelChangeSoundMixin {

    @WrapOperation(method = "updateScreenAndTick",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/SoundManager;stop()V"))
    private void hyperspace_wormholes$keepWarpMusic(SoundManager soundManager, Operation<Void> original) {
        SoundInstance music = UltraWormholeMusic.current();
        if (music == null || !soundManager.isActive(music)) {
            original.call(soundManager);
            return;
        }

        // Stop vanilla's music as usual
        UltraWormholeMusic.stopVanilla();

        // Then stop everything except our music
        SoundInstance theme = UltraWorldMusic.current();
        Map<SoundInstance, ChannelAccess.ChannelHandle> channels =
            ((SoundEngineAccessor) ((SoundManagerAccessor) soundManager).hyperspace_wormholes$getSoundEngine()).hyperspace_wormholes$getInstanceToChannel();
        // A snapshot of the keys is walked, so the loop does not depend on the live map staying
        // the same while sounds are stopped.
        for (SoundInstance sound : new ArrayList<>(channels.keySet())) {
            // Matches by identity; if there is no theme, only the wormhole music is kept playing.
            if (sound == music || sound == theme) continue;
            soundManager.stop(sound);
        }
    }
}
