/*
 * Structure placement that accepts a chunk by its coordinates alone, ignoring the structure state;
 * the codec reads the shared placement settings through placementCodec and then the anchor chunk
 * and repeat, which defaults to 0 and may not be negative.
 */
package dev.alrarex.wormholes.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Places a structure in one fixed chunk, or, with a non-zero {@code repeat},
 * in every chunk whose offset from it is a multiple of {@code repeat} on both
 * axes.
 */
public class ZoneSpotPlacement extends StructurePlacement {
    public static final MapCodec<ZoneSpotPlacement> CODEC = RecordCodecBuilder.mapCodec(i -> placementCodec(i).and(i.group(
            Codec.INT.fieldOf("chunk_x").forGetter(p -> p.chunkX),
            Codec.INT.fieldOf("chunk_z").forGetter(p -> p.chunkZ),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("repeat", 0).forGetter(p -> p.repeat)
    )).apply(i, ZoneSpotPlacement::new));
    /**
     * TYPE hands back CODEC and type() returns it, so the placement encodes in this form.
     */
    public static final StructurePlacementType<ZoneSpotPlacement> TYPE = () -> CODEC;

    private final int chunkX;
    private final int chunkZ;
    private final int repeat;

    private ZoneSpotPlacement(Vec3i locateOffset,
                              FrequencyReductionMethod frequencyReductionMethod,
                              float frequency,
                              int salt,
                              Optional<ExclusionZone> exclusionZone,
                              int chunkX,
                              int chunkZ,
                              int repeat) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.repeat = repeat;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        // positiveModulo keeps offsets west or north of the anchor in 0 to repeat-1, so the grid
        // runs both ways: anchor x 2 with repeat 5 accepts x 7 and x -3 but not x 4, and both axes
        // must match.
        return repeat == 0 ? x == chunkX && z == chunkZ : Mth.positiveModulo(x - chunkX, repeat) == 0
                && Mth.positiveModulo(z - chunkZ, repeat) == 0;
    }

    @Override
    public StructurePlacementType<?> type() {
        return TYPE;
    }
}
