/*
 * Accessor mixin that exposes ChunkMap's private entityMap, typed with a wildcard value so callers
 * need not name its entry type.
 */
package dev.alrarex.wormholes.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the chunk map's tracked-entity map.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Accessor("entityMap")
    Int2ObjectMap<?> hyperspace_wormholes$entityMap();
}
