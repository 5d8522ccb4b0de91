/** Stand-in for Minecraft's ChunkGenerator: a bare one places nothing and reads base heights from the level's own blocks; one with a biome source starts the structure sets of its biomes and decorates chunks with their structures and the biome's features, step by step. */
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ChunkGenerator {
    private final FixedBiomeSource biomeSource;

    public ChunkGenerator() { this(null); }
    protected ChunkGenerator(FixedBiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public FixedBiomeSource getBiomeSource() { return biomeSource; }
    /**
     * Fixed at 63 here, while Minecraft's generators each report their own sea level.
     */
    public int getSeaLevel() { return 63; }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level instanceof LevelReader reader ? reader.getHeight(type, x, z) : level.getMinBuildHeight();
    }

    /** The sets with a structure that may start in one of this generator's biomes. */
    public ChunkGeneratorStructureState createState(Registry<StructureSet> sets, RandomState randomState, long seed) {
        if (biomeSource == null) return new ChunkGeneratorStructureState(randomState, seed, List.of());
        return new ChunkGeneratorStructureState(randomState, seed, sets.holders().<Holder<StructureSet>>map(set -> set)
                .filter(set -> set.value().structures().stream().anyMatch(e -> e.structure().value().biomes().stream().anyMatch(biomeSource.possibleBiomes()::contains)))
                .toList());
    }

    // Starts in the chunk the structures of the sets whose placement picks it. A set's entries are tried in turn
    // (the shipped sets hold one each) and the first that starts here is kept.
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager structureTemplateManager) {
        ChunkPos pos = chunk.getPos();
        for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(structureState, pos.x, pos.z)) continue;
            // Minecraft tries a set with several entries in weighted random order, dropping those
            // that fail, not in listed order.
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                Structure structure = entry.structure().value();
                StructureStart start = structure.generate(registryAccess, this, structureState.randomState(), structureTemplateManager,
                        structureState.getLevelSeed(), pos, chunk, biome -> structure.biomes().contains(biome));
                if (start.isValid()) {
                    chunk.setStartForStructure(structure, start);
                    break;
                }
            }
        }
    }

    // Fills the chunk's terrain; a bare generator has none.
    public void fillFromNoise(RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {}

    /**
     * Decoration, step by step: first the pieces of the structures of that step that cross the chunk, then the
     * biome's placed features of that step, each with its own random seeded from the level's seed and the chunk.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        if (biomeSource == null) return;
        ChunkPos pos = chunk.getPos();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        List<HolderSet<PlacedFeature>> features = biomeSource.getNoiseBiome(pos.x << 2, 0, pos.z << 2).value().getGenerationSettings().features();
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        RandomSource seeds = RandomSource.create(level.getSeed());
        long decorationSeed = origin.getX() * (seeds.nextLong() | 1L) + origin.getZ() * (seeds.nextLong() | 1L) ^ level.getSeed();
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            int index = 0;
            for (Structure structure : structures) {
                if (structure.step() != step) continue;
                RandomSource random = RandomSource.create(decorationSeed + index++ + 10000L * step.ordinal());
                for (StructureStart start : structureManager.startsForStructure(pos, structure)) start.placeInChunk(level, structureManager, this, random, box, pos);
            }
            if (step.ordinal() >= features.size()) continue;
            for (Holder<PlacedFeature> feature : features.get(step.ordinal()))
                feature.value().placeWithBiomeCheck(level, this, RandomSource.create(decorationSeed + index++ + 10000L * step.ordinal()), origin);
        }
    }

    /**
     * Always null here, unlike Minecraft, which searches the structures' placements around the
     * position.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos pos, int searchRadius, boolean skipKnownStructures) { return null; }
}
