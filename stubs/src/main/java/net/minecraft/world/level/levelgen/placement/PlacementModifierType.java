/** Stand-in for Minecraft's PlacementModifierType: a placement modifier's codec. */
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

public interface PlacementModifierType<P extends PlacementModifier> {
    MapCodec<P> codec();
}
