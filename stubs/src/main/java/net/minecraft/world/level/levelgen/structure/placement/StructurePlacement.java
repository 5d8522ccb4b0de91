/** Stand-in for Minecraft's StructurePlacement: which chunks a structure set may start in. */
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class StructurePlacement {
    public static final Codec<StructurePlacement> CODEC = BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch("type", StructurePlacement::type, StructurePlacementType::codec);

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset; this.frequencyReductionMethod = frequencyReductionMethod; this.frequency = frequency; this.salt = salt; this.exclusionZone = exclusionZone;
    }

    // The shared fields; exclusion zones are not read from data here.
    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod, Float, Integer, Optional<ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> i) {
        // None of Minecraft's range checks apply: locate_offset takes any ints (Minecraft allows
        // at most 16 each way), frequency any float (Minecraft 0 to 1), and salt any int
        // (Minecraft non-negative). A short offset list or an unknown method name throws instead
        // of failing the parse, and method names match in any case.
        return i.group(
                Codec.INT.listOf().<Vec3i>xmap(l -> new Vec3i(l.get(0), l.get(1), l.get(2)), v -> List.of(v.getX(), v.getY(), v.getZ())).optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(p -> ((StructurePlacement) p).locateOffset),
                Codec.STRING.<FrequencyReductionMethod>xmap(s -> FrequencyReductionMethod.valueOf(s.toUpperCase(Locale.ROOT)), m -> m.name().toLowerCase(Locale.ROOT))
                        .optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT).forGetter(p -> ((StructurePlacement) p).frequencyReductionMethod),
                Codec.FLOAT.optionalFieldOf("frequency", 1.0F).forGetter(p -> ((StructurePlacement) p).frequency),
                Codec.INT.fieldOf("salt").forGetter(p -> ((StructurePlacement) p).salt),
                MapCodec.unit(Optional.<ExclusionZone>empty()).forGetter(p -> ((StructurePlacement) p).exclusionZone));
    }

    // Whether a structure of the set starts in this chunk. Frequency reduction and exclusion zones, which the
    // shipped data doesn't set, are not applied here.
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) { return isPlacementChunk(state, x, z); }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod { DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3 }

    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {}
}
