package dev.alrarex.wormholes.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes each playing sound's engine channel, the engine's volume calculation and whether the
 * engine is loaded. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {

    /**
     * Returns the engine's own map, so changes to it change the engine.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> hyperspace_wormholes$getInstanceToChannel();

    @Invoker("calculateVolume")
    float hyperspace_wormholes$calculateVolume(SoundInstance instance);

    /**
     * The channel map and volume calculation are only meaningful once the engine is loaded.
     */
    @Accessor("loaded")
    boolean hyperspace_wormholes$isLoaded();
}
