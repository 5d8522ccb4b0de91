/*
 * Accessor mixin that hands outside code the sound engine's private map from sound instances to
 * their channel handles.
 */
package dev.alrarex.hyperspace.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes Minecraft's live sound-to-channel map. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    /**
     * Mixin generates the getter; call it on a SoundEngine cast to this interface.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> hyperspace_wormholes$getInstanceToChannel();
}
