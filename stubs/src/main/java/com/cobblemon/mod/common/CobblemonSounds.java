/** Stand-in for Cobblemon's CobblemonSounds: the sound events the mod plays. */
package com.cobblemon.mod.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class CobblemonSounds {
    public static final CobblemonSounds INSTANCE = new CobblemonSounds();
    public static final SoundEvent FOSSIL_MACHINE_INSERT_FOSSIL = sound("fossilmachine.insert_fossil");
    public static final SoundEvent FOSSIL_MACHINE_RETRIEVE_FOSSIL = sound("fossilmachine.retrieve_fossil");

    private CobblemonSounds() {
    }

    /**
     * Creates the sound events without registering them, unlike Cobblemon, which registers its
     * sounds.
     */
    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", path));
    }
}
