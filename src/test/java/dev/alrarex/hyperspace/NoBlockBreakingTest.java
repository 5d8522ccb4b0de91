/*
 * Posts NeoForge break and left-click events to show that block breaking is cancelled in
 * Hyperspace but allowed in the Overworld, and that creative mode does not get around it. The
 * left-click check depends on where the player stands, so the test teleports them between
 * dimensions. The finally block puts back survival mode and sends the player home, since every
 * test shares the one player.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class NoBlockBreakingTest {
    @Test
    void blocksCannotBeMinedOrBrokenInHyperspaceEvenInCreative() {
        BlockPos pos = new BlockPos(-7000, 100, 30000);
        try {
            // The break event is judged by the level it carries, not by where the player stands:
            // the same position is cancelled in Hyperspace and allowed in the Overworld a line
            // later.
            assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(TripsTest.hyperspace(), pos, Blocks.STONE.defaultBlockState(), PLAYER)).isCanceled());
            assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(Game.GAME.server.overworld(), pos, Blocks.STONE.defaultBlockState(), PLAYER)).isCanceled());
            PLAYER.teleportTo(Game.GAME.server.overworld(), -7000.5, 101, 30000.5, Set.of(), 0f, 0f);
            assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(PLAYER, pos)).isCanceled());
            PLAYER.setGameMode(GameType.CREATIVE);
            PLAYER.teleportTo(TripsTest.hyperspace(), -7000.5, 101, 30000.5, Set.of(), 0f, 0f);
            // Creative players skip the break event, so the left click itself has to be cancelled
            // in Hyperspace.
            assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(PLAYER, pos)).isCanceled());
        } finally {
            PLAYER.setGameMode(GameType.SURVIVAL);
            TripsTest.home();
        }
    }
}
