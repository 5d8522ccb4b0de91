/** Stand-in for Minecraft's ChunkAccess: a chunk's sections of block states, heights read from them, its generation status and structure starts. */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected long inhabitedTime;
    private boolean unsaved;
    private ChunkStatus status = ChunkStatus.EMPTY;
    private final Map<Structure, StructureStart> starts = new HashMap<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heights;
        this.sections = new LevelChunkSection[heights.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }
    public ChunkStatus getPersistedStatus() { return status; }
    public void setPersistedStatus(ChunkStatus status) { this.status = status; }
    public StructureStart getStartForStructure(Structure structure) { return starts.get(structure); }
    public void setStartForStructure(Structure structure, StructureStart start) { starts.put(structure, start); }
    public Map<Structure, StructureStart> getAllStarts() { return starts; }

    public LevelChunkSection[] getSections() { return sections; }
    @Override public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }
    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }

    @Override public BlockState getBlockState(BlockPos pos) {
        int i = getSectionIndex(pos.getY());
        return i < 0 || i >= sections.length ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : sections[i].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Always null here, unlike Minecraft's chunks, which return the block entity stored at the
     * position.
     */
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }

    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        BlockState old = sections[i].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old != state) unsaved = true;
        return old == state ? null : old;
    }

    // Local x and z (0..15): the y just above the highest block the heightmap type counts.
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The sections are scanned on every call here, where Minecraft reads the chunk's stored
        // heightmap.
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            int base = getSectionYFromSectionIndex(i) << 4;
            for (int y = base + 15; y >= base; y--)
                if (type.isOpaque().test(sections[i].getBlockState(x, y, z))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public long getInhabitedTime() { return inhabitedTime; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    public boolean isUnsaved() { return unsaved; }
}
