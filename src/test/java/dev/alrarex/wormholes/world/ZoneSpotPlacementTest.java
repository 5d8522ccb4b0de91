/*
 * Decodes the zone_spot structure placement from NBT and checks which chunks it starts a structure
 * in, either once or on a repeating grid.
 */
package dev.alrarex.wormholes.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import host.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import org.junit.jupiter.api.Test;

class ZoneSpotPlacementTest {
    private static ZoneSpotPlacement read(int repeat) {
        CompoundTag data = new CompoundTag();
        data.putInt("salt", 1);
        data.putInt("chunk_x", 2);
        data.putInt("chunk_z", -1);
        // A negative argument leaves repeat out, testing the placement without it.
        if (repeat >= 0) data.putInt("repeat", repeat);
        return (ZoneSpotPlacement) BuiltInRegistries.STRUCTURE_PLACEMENT.get(Wormholes.id("zone_spot"))
                .codec().codec().decode(NbtOps.INSTANCE, data).getOrThrow().getFirst();
    }

    @Test
    void aZoneStartsInItsChunkAndEveryRepeatFromIt() {
        Game.GAME.getClass();
        ZoneSpotPlacement once = read(-1);
        assertTrue(once.isPlacementChunk(null, 2, -1));
        // Without repeat only the given chunk counts: (2, 0) is one chunk off in z, and (627, -1)
        // would match only on a grid.
        assertFalse(once.isPlacementChunk(null, 2, 0) || once.isPlacementChunk(null, 627, -1));

        ZoneSpotPlacement repeated = read(625);
        // With repeat 625 the chunk recurs every 625 chunks on both axes: 627 = 2 + 625, 624 = -1
        // + 625, -623 = 2 - 625, -626 = -1 - 625.
        assertTrue(repeated.isPlacementChunk(null, 2, -1) && repeated.isPlacementChunk(null, 627, 624)
                && repeated.isPlacementChunk(null, -623, -626));
        // (627, -2) matches a repeat in x but is one off in z.
        assertFalse(repeated.isPlacementChunk(null, 627, -2) || repeated.isPlacementChunk(null, 3, -1));
    }
}
