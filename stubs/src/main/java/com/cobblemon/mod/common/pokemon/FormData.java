/** Stand-in for Cobblemon's FormData: a form of a species, with its aspects and the types and stats that differ. */
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.world.entity.EntityDimensions;

public class FormData {
    private final String name;
    private final List<String> aspects;
    private final List<ElementalType> types;
    private final Map<Stat, Integer> baseStats;
    private final EntityDimensions hitbox;
    private Species species;

    public FormData(String name, List<String> aspects, List<ElementalType> types, Map<Stat, Integer> baseStats, EntityDimensions hitbox) {
        this.name = name;
        this.aspects = List.copyOf(aspects);
        this.types = types;
        this.baseStats = baseStats;
        this.hitbox = hitbox;
    }

    void setSpecies(Species species) {
        this.species = species;
    }

    public Species getSpecies() {
        return species;
    }

    public String getName() {
        return name;
    }

    public String formOnlyShowdownId() {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public String showdownId() {
        return species.showdownId() + (aspects.isEmpty() ? "" : formOnlyShowdownId());
    }

    public List<String> getAspects() {
        return aspects;
    }

    public Iterable<ElementalType> getTypes() {
        return types != null ? types : species.getTypes();
    }

    public ElementalType getPrimaryType() {
        return getTypes().iterator().next();
    }

    public Map<Stat, Integer> getBaseStats() {
        return baseStats != null ? baseStats : species.getBaseStats();
    }

    public EntityDimensions getHitbox() {
        return hitbox != null ? hitbox : species.getHitbox();
    }

    /**
     * This stub always uses the species' base scale. In Cobblemon a form can set its own base
     * scale and falls back to the species only when it has none.
     */
    public float getBaseScale() {
        return species.getBaseScale();
    }

    public java.util.Set<String> getLabels() {
        return species.getLabels();
    }

    @Override
    public String toString() {
        return name;
    }
}
