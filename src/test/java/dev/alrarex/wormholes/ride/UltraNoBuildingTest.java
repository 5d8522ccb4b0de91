/*
 * Checks the rule that keeps survival players from changing the Ultra worlds. A block break posted
 * for the Ultra Warp is cancelled, and so is a right-click on a block there. Breaks in the
 * Overworld, or by a creative player, go through. Events go straight to the NeoForge bus, so the
 * result is whatever the mod's listeners set on them. The finally block restores survival mode and
 * the Overworld spawn for later tests.
 */
package dev.alrarex.wormholes.ride;

import static dev.alrarex.wormholes.ride.UltraWarpRideTest.PLAYER;
import static dev.alrarex.wormholes.ride.UltraWarpRideTest.SERVER;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class UltraNoBuildingTest {
    /** Whether the host's break of the block, posted as it posts it, was cancelled. */
    private static boolean breakRefused(ServerLevel level, BlockPos pos) {
        // The state is always stone, whatever stands at pos. The outcome depends on the event's
        // level and the player's game mode.
        var event = new BlockEvent.BreakEvent(level, pos, Blocks.STONE.defaultBlockState(), PLAYER);
        return NeoForge.EVENT_BUS.post(event).isCanceled();
    }

    @Test
    void blocksCannotBeBrokenOrUsedInTheUltraWorldsOutsideCreative() {
        ServerLevel warp = SERVER.getLevel(Wormholes.ULTRA_WARP);
        BlockPos pos = new BlockPos(40000, 90, 40000);
        // Refused while the player still stands in the Overworld, so the break's level decides,
        // not where the player is.
        assertTrue(breakRefused(warp, pos));
        var click = new PlayerInteractEvent.RightClickBlock(PLAYER, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        PLAYER.teleportTo(warp, 40000.5, 91, 40000.5, 0, 0);
        try {
            assertTrue(NeoForge.EVENT_BUS.post(click).isCanceled());
            // Now the player is in the warp, but a break posted for the Overworld is still
            // allowed.
            assertFalse(breakRefused(SERVER.overworld(), pos), "the Overworld is left alone");
            PLAYER.setGameMode(GameType.CREATIVE);
            assertFalse(breakRefused(warp, pos), "creative players may build");
        } finally {
            // Survival is restored even when an assertion fails, since other tests share this
            // player.
            PLAYER.setGameMode(GameType.SURVIVAL);
            PLAYER.teleportTo(SERVER.overworld(), 0.5, 70, 0.5, 0, 0);
        }
    }
}
