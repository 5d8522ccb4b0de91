/** Stand-in for Minecraft's Path: a navigation path to a target block (pathfinding is not rebuilt). */
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/**
 * This keeps only the target; Minecraft's Path also holds its nodes.
 */
public class Path {
    private final BlockPos target;

    public Path(BlockPos target) { this.target = target; }

    public BlockPos getTarget() { return target; }
}
