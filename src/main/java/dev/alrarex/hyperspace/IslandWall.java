package dev.alrarex.hyperspace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a stretch of solid wall on an island to set a zone's port against,
 * preferring one with open ground in front of it and close to where the port
 * already is.
 *
 * <p>If no such wall is found, one is raised at the port from the island's own
 * natural ground blocks.
 */
public class IslandWall {
    /** Height of the wall, in blocks. */
    private static final int HEIGHT = 3;
    /** How far in from the island's edge a wall may stand. */
    private static final int INSET = 4;
    /** How far out from the centre to look for a wall. */
    private static final int REACH = 44;
    /** How far out in front of the wall the standable ground is counted. */
    private static final int AHEAD = 12;
    /** Rows of standable ground in front needed before a wall is preferred. */
    private static final int ROOMY = 5;
    /** How far the ground in front may rise or drop and still count as standable. */
    private static final int STEP = 2;
    private static final double GAP = 0.3;
    /** Block update flags for the raised wall: clients are told, neighbours are not updated. */
    private static final int QUIET = 50;

    /**
     * The port stands in spot; facing points out from the wall into the open, so the wall blocks
     * are behind spot.
     */
    private record Wall(BlockPos spot, Direction facing) {}

    /**
     * Moves a zone's port onto the best wall near it, raising one if none is
     * found, and turns the port to face away from the wall.
     */
    public static void place(ServerLevel level, BlockPos centre, int slot, Zones.Zone zone) {
        // A zone with no horizontal normal has no direction to face, so it is left exactly as it
        // is, yaw included.
        if (zone.nx == 0 && zone.nz == 0) return;
        // The search favours walls near the zone's current a point, not its r point.
        Wall wall = find(level, centre, slot, zone.ax, zone.az);
        if (wall == null) wall = raise(level, zone);
        if (wall != null) {
            Vec3 normal = new Vec3(wall.facing().getStepX(), 0, wall.facing().getStepZ());
            // The port is pulled 0.2 blocks from the block's bottom centre back toward the wall.
            // Facing south at z = 10 gives rz = 10.5 - 0.2 = 10.3.
            Vec3 base = Vec3.atBottomCenterOf(wall.spot()).add(normal.scale(-0.2));
            zone.rx = base.x; zone.ry = base.y; zone.rz = base.z;
            zone.nx = normal.x; zone.nz = normal.z;
        }
        // The a point sits 0.35 in front of r. In the south example az = 10.3 + 0.35 = 10.65.
        zone.ax = zone.rx + zone.nx * 0.35;
        zone.ay = zone.ry;
        zone.az = zone.rz + zone.nz * 0.35;
        // This matches Minecraft's yaw, where 0 faces south (+z) and 90 faces west (-x): atan2(1,
        // 0) gives 90 for nx = -1.
        zone.yaw = (float) Math.toDegrees(Math.atan2(-zone.nx, zone.nz));
    }

    /**
     * Scans an 89 by 89 square (REACH each way) of columns at least INSET inside the edge, and
     * returns null if none qualifies.
     */
    private static Wall find(ServerLevel level, BlockPos centre, int slot, double nearX, double nearZ) {
        Wall best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -REACH; dx <= REACH; dx++) for (int dz = -REACH; dz <= REACH; dz++) {
            if (!onIsland(centre, slot, dx, dz, INSET)) continue;
            int x = centre.getX() + dx, z = centre.getZ() + dz;
            double near = (x + 0.5 - nearX) * (x + 0.5 - nearX) + (z + 0.5 - nearZ) * (z + 0.5 - nearZ);
            int ground = surface(level, x, z);
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // This is a cheap heightmap test before the block checks: the column behind must
                // rise at least 3 above this one.
                if (surface(level, x - facing.getStepX(), z - facing.getStepZ()) < ground + 3) continue;
                BlockPos spot = new BlockPos(x, ground, z);
                if (!isWall(level, spot, facing)) continue;
                int floor = ahead(level, centre, slot, spot, facing);
                // The 1e9 penalty puts every wall with fewer than ROOMY rows in front behind every
                // roomy one. Each row of ground is worth 1e5 squared blocks of distance, about 316
                // blocks.
                double score = (floor < ROOMY ? 1e9 : 0) - floor * 1e5 + near;
                // On equal scores the first one found is kept.
                if (score >= bestScore) continue;
                best = new Wall(spot, facing); bestScore = score;
            }
        }
        return best;
    }

    /** How many rows of standable ground lie in a three-wide strip in front of the wall. */
    private static int ahead(ServerLevel level, BlockPos centre, int slot, BlockPos spot, Direction facing) {
        Direction side = facing.getClockWise();
        int columns = 0;
        for (int out = 1; out <= AHEAD; out++) for (int across = -1; across <= 1; across++) {
            BlockPos column = spot.relative(facing, out).relative(side, across);
            if (!onIsland(centre, slot, column.getX() - centre.getX(), column.getZ() - centre.getZ(), 1)) continue;
            // A column counts only if its surface is within STEP of the wall's foot.
            if (Math.abs(surface(level, column.getX(), column.getZ()) - spot.getY()) > STEP) continue;
            columns++;
        }
        return columns / 3;
    }

    /**
     * A column is on the island if its distance from the centre is within the edge radius
     * Zones.edge gives at its angle, less inset.
     */
    private static boolean onIsland(BlockPos centre, int slot, int dx, int dz, int inset) {
        return Math.sqrt(dx * dx + dz * dz) <= Zones.edge(slot, Math.atan2(dz, dx)) - inset;
    }

    /**
     * Returns the y just above the highest motion-blocking block, ignoring leaves so tree tops are
     * not taken for ground.
     */
    private static int surface(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * spot is the first free block above ground. The floor under spot and one ahead must be solid.
     * The 3 wide, HEIGHT tall face behind must be sturdy toward facing, and the space in front
     * must be clear.
     */
    private static boolean isWall(ServerLevel level, BlockPos spot, Direction facing) {
        Direction side = facing.getClockWise();
        /** The floor in front has to be dry and solid. */
        for (int ahead = 0; ahead <= 1; ahead++) {
            BlockPos below = spot.relative(facing, ahead).below();
            BlockState floor = level.getBlockState(below);
            if (!floor.getFluidState().isEmpty() || floor.is(BlockTags.LEAVES)
                    || !floor.isFaceSturdy(level, below, Direction.UP)) return false;
        }
        for (int across = -1; across <= 1; across++) for (int up = 0; up < HEIGHT; up++) {
            BlockPos back = spot.relative(side, across).above(up).relative(facing.getOpposite());
            BlockState block = level.getBlockState(back);
            if (block.is(BlockTags.LEAVES) || !block.isFaceSturdy(level, back, facing)) return false;
        }
        return roomy(level, spot, facing);
    }

    private static boolean roomy(ServerLevel level, BlockPos spot, Direction facing) {
        Direction side = facing.getClockWise();
        // The box is 3 wide, 2 deep (spot and one ahead) and HEIGHT tall. The deflate stops the
        // faces of neighbouring blocks from counting as collisions.
        AABB room = AABB.encapsulatingFullBlocks(spot.relative(side, -1),
                spot.relative(side, 1).relative(facing).above(HEIGHT - 1)).deflate(0.001);
        return level.noCollision(room) && !level.containsAnyLiquid(room);
    }

    private static Wall raise(ServerLevel level, Zones.Zone zone) {
        // The zone's normal is snapped to the nearest horizontal direction.
        Direction facing = Direction.getNearest(zone.nx, 0, zone.nz);
        BlockPos spot = BlockPos.containing(zone.rx, zone.ry, zone.rz);
        // The surface block comes from one below the port and the fill from two below; each stands
        // in for the other. Returns null if neither is natural ground.
        BlockState top = natural(level, spot.below());
        BlockState fill = natural(level, spot.below(2));
        if (top == null) top = fill;
        if (fill == null) fill = top;
        if (top == null) return null;
        BlockState floor = level.getBlockState(spot.below());
        if (!floor.isFaceSturdy(level, spot.below(), Direction.UP) || !roomy(level, spot, facing)) return null;
        Direction side = facing.getClockWise();
        // Builds a 3 wide, 2 deep block behind the port. If the final check fails, the blocks
        // already set stay and null is returned.
        for (int across = -1; across <= 1; across++) for (int back = 1; back <= 2; back++) {
            BlockPos column = spot.relative(side, across).relative(facing.getOpposite(), back);
            /** Fill the gap below first, so the wall stands on ground. */
            for (int down = 1; down <= 6 && level.getBlockState(column.below(down)).canBeReplaced(); down++) {
                level.setBlock(column.below(down), fill, QUIET);
            }
            for (int up = 0; up < HEIGHT; up++) {
                BlockPos pos = column.above(up);
                // Only replaceable blocks are overwritten, and only the top layer gets the surface
                // block.
                if (level.getBlockState(pos).canBeReplaced()) level.setBlock(pos, up == HEIGHT - 1 ? top : fill, QUIET);
            }
        }
        return isWall(level, spot, facing) ? new Wall(spot, facing) : null;
    }

    /** Only natural ground blocks are used to build it with. */
    private static BlockState natural(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The full-cube test keeps partial blocks out. Blocks with a block entity are refused,
        // since only the state is copied.
        if (!state.isCollisionShapeFullBlock(level, pos) || state.hasBlockEntity()) return null;
        boolean ground = state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.SAND)
                || state.is(BlockTags.TERRACOTTA) || state.is(Blocks.GRAVEL) || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.CLAY);
        return ground ? state : null;
    }
}
