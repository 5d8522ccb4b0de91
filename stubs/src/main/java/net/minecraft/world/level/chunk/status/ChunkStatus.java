/** Stand-in for Minecraft's ChunkStatus: how far a chunk has been generated (the statuses this host goes through). */
package net.minecraft.world.level.chunk.status;

/**
 * Five statuses only; the game also has biomes, surface, carvers and light between.
 */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus(0, "empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus(1, "structure_starts");
    public static final ChunkStatus NOISE = new ChunkStatus(2, "noise");
    public static final ChunkStatus FEATURES = new ChunkStatus(3, "features");
    public static final ChunkStatus FULL = new ChunkStatus(4, "full");

    private final int index;
    private final String name;

    private ChunkStatus(int index, String name) { this.index = index; this.name = name; }

    public boolean isOrAfter(ChunkStatus status) { return index >= status.index; }
    @Override public String toString() { return name; }
}
