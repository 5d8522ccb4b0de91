/** Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a generator may place. */
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(List<Holder<StructureSet>> sets) { this.possibleStructureSets = sets; }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
}
