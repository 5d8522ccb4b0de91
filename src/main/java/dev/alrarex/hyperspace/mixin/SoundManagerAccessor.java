/*
 * Accessor mixin that fetches a sound manager's private sound engine, which can then be cast to
 * SoundEngineAccessor.
 */
package dev.alrarex.hyperspace.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the sound manager's private {@link SoundEngine}. */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    /**
     * Call it on a SoundManager cast to this interface.
     */
    @Accessor("soundEngine")
    SoundEngine hyperspace_wormholes$getSoundEngine();
}
