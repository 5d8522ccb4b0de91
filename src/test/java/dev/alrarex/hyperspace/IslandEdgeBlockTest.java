/*
 * Checks IslandEdgeBlock.clamp, which trims a walking player's move in Hyperspace so it cannot
 * carry them off the edge of the blocks below. A 5 by 5 stone platform is laid in Hyperspace for
 * the test; finally removes it, clears flying and sends the player home.
 */
package dev.alrarex.hyperspace;

import static dev.alrarex.hyperspace.TripsTest.PLAYER;
import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** What PlayerMixin hands each of the player's own moves to. */
class IslandEdgeBlockTest {
    @Test
    void walkersCannotStepOffAnIslandEdgeButSlideAlongIt() {
        ServerLevel hyperspace = TripsTest.hyperspace();
        for (BlockPos pos : BlockPos.betweenClosed(-10002, 90, 29998, -9998, 90, 30002)) hyperspace.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        try {
            PLAYER.teleportTo(hyperspace, -9999.5, 100, 30000.5, Set.of(), 0f, 0f);
            // From x=-9999.5 a +3 step would reach -9996.5, past the platform's far x edge at
            // -9997, while the z and downward parts stay over stone.
            Vec3 off = new Vec3(3, -0.1, 0.5);
            // The player's own move goes through PlayerMixin to the clamp.
            PLAYER.move(MoverType.SELF, off);
            // Only the x part is cut: y drops by 0.1 and z moves 0.5 to 30001, sliding along the
            // edge.
            assertEquals(new Vec3(-9999.5, 99.9, 30001), PLAYER.position());
            PLAYER.teleportTo(hyperspace, -9999.5, 100, 30000.5, Set.of(), 0f, 0f);
            // A half-block step ends at x=-9999.0, still over stone, so it passes unchanged.
            assertEquals(new Vec3(0.5, 0, 0), IslandEdgeBlock.clamp(PLAYER, new Vec3(0.5, 0, 0)));
            PLAYER.getAbilities().flying = true;
            // A flying player's move is left whole.
            assertEquals(off, IslandEdgeBlock.clamp(PLAYER, off));
            PLAYER.getAbilities().flying = false;
            PLAYER.teleportTo(Game.GAME.server.overworld(), -9999.5, 100, 30000.5, Set.of(), 0f, 0f);
            // Outside Hyperspace the same move is left whole too.
            assertEquals(off, IslandEdgeBlock.clamp(PLAYER, off));
        } finally {
            PLAYER.getAbilities().flying = false;
            for (BlockPos pos : BlockPos.betweenClosed(-10002, 90, 29998, -9998, 90, 30002)) hyperspace.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            TripsTest.home();
        }
    }
}
