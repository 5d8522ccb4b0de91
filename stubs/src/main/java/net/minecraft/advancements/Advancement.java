/** Stand-in for Minecraft's Advancement: parent, display and criteria, all of which must be met. */
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's record also holds rewards, requirements and more.
 */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, Map<String, Criterion<?>> criteria) {}
