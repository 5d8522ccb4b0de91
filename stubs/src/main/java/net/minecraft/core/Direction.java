/** Stand-in for Minecraft's Direction: the six block faces with their steps and rotations. */
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(-1, 0, -1, 0, "down", Axis.Y), UP(-1, 0, 1, 0, "up", Axis.Y),
    NORTH(2, 0, 0, -1, "north", Axis.Z), SOUTH(0, 0, 0, 1, "south", Axis.Z),
    WEST(1, -1, 0, 0, "west", Axis.X), EAST(3, 1, 0, 0, "east", Axis.X);

    private final int data2d, stepX, stepY, stepZ;
    private final String name;
    private final Axis axis;

    Direction(int data2d, int stepX, int stepY, int stepZ, String name, Axis axis) {
        this.data2d = data2d;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.name = name;
        this.axis = axis;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Vec3i getNormal() { return new Vec3i(stepX, stepY, stepZ); }
    public Axis getAxis() { return axis; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public int get2DDataValue() { return data2d; }
    public float toYRot() { return (data2d & 3) * 90; }

    public Direction getOpposite() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }

    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }

    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starting below every dot product makes a zero vector yield DOWN, the first face, unlike
        // Minecraft, which starts at Float.MIN_VALUE and so keeps NORTH when no dot is positive.
        double top = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > top) { top = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;
        Axis(String name) { this.name = name; }

        public boolean isHorizontal() { return this != Y; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = Arrays.asList(faces); }

        public Stream<Direction> stream() { return faces.stream(); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
