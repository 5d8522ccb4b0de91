/** Stand-in for Minecraft's Heightmap: which blocks each heightmap type counts as its surface. */
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only surface tests; the game's Heightmap also stores a chunk's column heights.
 */
public class Heightmap {
    public static final Predicate<BlockState> NOT_AIR = s -> !s.isAir();
    public static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = s -> s.blocksMotion() || !s.getFluidState().isEmpty();

    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR), WORLD_SURFACE(NOT_AIR), OCEAN_FLOOR_WG(BlockState::blocksMotion), OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(MATERIAL_MOTION_BLOCKING), MOTION_BLOCKING_NO_LEAVES(s -> MATERIAL_MOTION_BLOCKING.test(s) && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }

        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
