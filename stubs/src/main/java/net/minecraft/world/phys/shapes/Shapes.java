/** Stand-in for Minecraft's Shapes: makers of voxel shapes. */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * Swapped corners are reordered by AABB here. Minecraft's Shapes.box throws
     * IllegalArgumentException when a minimum exceeds its maximum.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) all.addAll(s.toAabbs());
        return new VoxelShape(all);
    }

    /** How far the box may move along the axis, up to desired, before it meets one of the shapes. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double desired) {
        for (VoxelShape shape : shapes) for (AABB b : shape.toAabbs()) {
            double lo, hi, bLo, bHi;
            boolean across = switch (axis) {
                case X -> box.minY < b.maxY && box.maxY > b.minY && box.minZ < b.maxZ && box.maxZ > b.minZ;
                case Y -> box.minX < b.maxX && box.maxX > b.minX && box.minZ < b.maxZ && box.maxZ > b.minZ;
                case Z -> box.minX < b.maxX && box.maxX > b.minX && box.minY < b.maxY && box.maxY > b.minY;
            };
            if (!across) continue;
            switch (axis) {
                case X -> { lo = box.minX; hi = box.maxX; bLo = b.minX; bHi = b.maxX; }
                case Y -> { lo = box.minY; hi = box.maxY; bLo = b.minY; bHi = b.maxY; }
                default -> { lo = box.minZ; hi = box.maxZ; bLo = b.minZ; bHi = b.maxZ; }
            }
            if (desired > 0 && bLo >= hi - 1e-7) desired = Math.min(desired, bLo - hi);
            else if (desired < 0 && bHi <= lo + 1e-7) desired = Math.max(desired, bHi - lo);
        }
        return desired;
    }
}
