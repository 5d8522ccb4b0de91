/*
 * Narrows the structure sets that ChunkGenerator.createStructures walks. The redirect takes the
 * place of its call to possibleStructureSets, so the list returned here is the one iterated for
 * the chunk. Ownership is judged by the namespace of registry keys, both for the generator's noise
 * settings and for each structure set.
 */
package dev.alrarex.wormholes.mixin;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * For noise generators whose settings belong to this mod, structure generation only considers this
 * mod's own structure sets; every other generator keeps the full list.
 */
@Mixin(ChunkGenerator.class)
public abstract class UltraNoStructuresMixin {
    @Redirect(method = "createStructures", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkGeneratorStructureState;possibleStructureSets()Ljava/util/List;"))
    private List<Holder<StructureSet>> hyperspace_wormholes$onlyZones(ChunkGeneratorStructureState self) {
        // The state's own list is still fetched and then filtered, so the vanilla computation
        // stays the source of candidates.
        List<Holder<StructureSet>> sets = self.possibleStructureSets();
        // Holders without a registry key give an empty Optional and map to false, so such settings
        // count as foreign.
        if (((Object) this) instanceof NoiseBasedChunkGenerator generator &&
                generator.generatorSettings().unwrapKey().map(key ->
                        key.location().getNamespace().equals("hyperspace_wormholes")).orElse(false)) {
            // toList() builds a new list; e.g. a list holding one minecraft set and one
            // hyperspace_wormholes set keeps only the latter, and keyless sets are dropped.
            return sets.stream().filter(structureSet -> structureSet.unwrapKey().map(key ->
                    key.location().getNamespace().equals("hyperspace_wormholes")).orElse(false)).toList();
        }
        // Other generator types and foreign settings get the state's list unchanged.
        return sets;
    }
}
