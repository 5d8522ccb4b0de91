/** Stand-in for Cobblemon's PokedexManager: one player's Pokédex. */
package com.cobblemon.mod.common.api.pokedex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class PokedexManager {
    private final UUID uuid;
    private final Map<ResourceLocation, PokedexEntryProgress> knowledge = new HashMap<>();

    public PokedexManager(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public PokedexEntryProgress getHighestKnowledgeForSpecies(ResourceLocation species) {
        return knowledge.getOrDefault(species, PokedexEntryProgress.NONE);
    }

    public void record(ResourceLocation species, PokedexEntryProgress progress) {
        knowledge.merge(species, progress, (a, b) -> a.ordinal() >= b.ordinal() ? a : b);
    }
}
