/** Stand-in for Minecraft's SoundEvent: a sound id with a fixed or volume-based range. */
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) { this.location = location; this.fixedRange = fixedRange; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, Optional.of(range)); }

    public ResourceLocation getLocation() { return location; }
    public float getRange(float volume) { return fixedRange.orElse(volume > 1 ? 16 * volume : 16); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
