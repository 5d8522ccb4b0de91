/** Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a generator may place, with the level's seed and noise state. */
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    /**
     * Uses seed 0 and a fresh RandomState; the game builds this state from the level's seed.
     */
    public ChunkGeneratorStructureState(List<Holder<StructureSet>> sets) { this(new RandomState(), 0, sets); }
    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> sets) {
        this.randomState = randomState; this.levelSeed = levelSeed; this.possibleStructureSets = sets;
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
    public RandomState randomState() { return randomState; }
    public long getLevelSeed() { return levelSeed; }
}
