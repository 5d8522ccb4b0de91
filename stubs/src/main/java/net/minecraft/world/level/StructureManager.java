/** Stand-in for Minecraft's StructureManager: structure queries of a level; starts are read from the chunks around. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    // How far, in chunks, a start's pieces may reach a chunk that places them (the game's structure references).
    private static final int REFERENCE_RANGE = 8;
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    /**
     * Always true in this stub, where Minecraft answers from the world's generate-structures
     * option.
     */
    public boolean shouldGenerateStructures() { return true; }

    /** Of the starts reaching the position's chunk whose structure the predicate takes, the one with a piece holding the position, else the invalid start. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        for (StructureStart start : startsReaching(new ChunkPos(pos), start -> predicate.test(Holder.direct(start.getStructure()))))
            for (StructurePiece piece : start.getPieces())
                if (piece.getBoundingBox().isInside(pos)) return start;
        return StructureStart.INVALID_START;
    }

    /** The starts of this structure, in the chunks within range, whose pieces reach into this chunk. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Structure structure) {
        return startsReaching(pos, start -> start.getStructure() == structure);
    }

    /**
     * Minecraft reads the starts from the chunk's structure references, but this stub loads every
     * chunk within eight at structure-starts status and scans all of their starts.
     */
    private List<StructureStart> startsReaching(ChunkPos pos, Predicate<StructureStart> taken) {
        BoundingBox column = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        List<StructureStart> starts = new ArrayList<>();
        for (int x = pos.x - REFERENCE_RANGE; x <= pos.x + REFERENCE_RANGE; x++)
            for (int z = pos.z - REFERENCE_RANGE; z <= pos.z + REFERENCE_RANGE; z++)
                for (StructureStart start : ((ServerLevel) level).getChunkSource().getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, true).getAllStarts().values())
                    if (start.isValid() && start.getBoundingBox().intersects(column) && taken.test(start)) starts.add(start);
        return starts;
    }
}
