package dev.alrarex.wormholes.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the vanilla sound engine behind the sound manager. */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {

    /**
     * This is the way to reach the engine for SoundEngineAccessor.
     */
    @Accessor("soundEngine")
    SoundEngine hyperspace_wormholes$getSoundEngine();
}
