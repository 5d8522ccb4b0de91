/** Stand-in for Minecraft's BlockGetter: reads block states, fluids and block entities, and casts rays through them. */
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);


    // Walks the blocks the segment crosses, in order, and returns the first shape it meets.
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // At most 4096 blocks are walked, and a longer segment ends in a miss; Minecraft's walk
        // has no such limit and goes on to the segment's end.
        for (int steps = 0; steps < 4096; steps++) {
            pos.set(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = clipShape(context.getBlockShape(state, this, pos), from, to, pos);
            BlockHitResult fluid = clipShape(context.getFluidShape(state.getFluidState(), this, pos), from, to, pos);
            if (fluid != null && (hit == null || from.distanceToSqr(fluid.getLocation()) < from.distanceToSqr(hit.getLocation()))) hit = fluid;
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to));
    }

    private static BlockHitResult clipShape(VoxelShape shape, Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB b = box.move(pos.getX(), pos.getY(), pos.getZ());
            if (b.contains(from)) return new BlockHitResult(from, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), pos.immutable(), true);
            Optional<Vec3> at = b.clip(from, to);
            if (at.isEmpty() || from.distanceToSqr(at.get()) >= bestDist) continue;
            Vec3 p = at.get();
            double e = 1.0E-7;
            Direction face = Math.abs(p.x - b.minX) < e ? Direction.WEST : Math.abs(p.x - b.maxX) < e ? Direction.EAST
                    : Math.abs(p.y - b.minY) < e ? Direction.DOWN : Math.abs(p.y - b.maxY) < e ? Direction.UP
                    : Math.abs(p.z - b.minZ) < e ? Direction.NORTH : Direction.SOUTH;
            bestDist = from.distanceToSqr(p);
            best = new BlockHitResult(p, face, pos.immutable(), false);
        }
        return best;
    }
}
