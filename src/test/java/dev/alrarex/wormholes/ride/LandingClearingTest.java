/*
 * Checks that LandingClearing.isBuilt tells stone placed by a zone's structure apart from stone of
 * the generated terrain, using the Wilds Cliff zone's platform under its arrival point and the
 * ground three blocks west of it.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class LandingClearingTest {
    @Test
    void aZonePiecesBlockIsBuiltWhereTheTerrainBesideItIsNot() {
        ServerLevel cliff = SERVER.getLevel(Wormholes.WILDS_CLIFF);
        // The zone's platform (the piece its structure starts nearby) and the generated ground just past its edge.
        BlockPos platform = UltraZones.of(cliff).arrival().below();
        // Three blocks toward -x is past the platform's edge. Both blocks are stone, so the state
        // alone cannot separate them, and isBuilt must judge by the position in the level.
        BlockPos ground = platform.offset(-3, 0, 0);
        assertEquals(Blocks.STONE, cliff.getBlockState(platform).getBlock());
        assertEquals(Blocks.STONE, cliff.getBlockState(ground).getBlock());
        assertTrue(LandingClearing.isBuilt(cliff, platform, cliff.getBlockState(platform)));
        assertFalse(LandingClearing.isBuilt(cliff, ground, cliff.getBlockState(ground)));
    }
}
