/** Stand-in for Cobblemon's Species: a kind of Pokémon with its number, types, stats, labels and forms. */
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.experience.ExperienceGroup;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;

public class Species {
    private final List<LevelUpMove> levelUpMoves = new ArrayList<>();
    private final String name;
    private final int nationalPokedexNumber;
    private final ResourceLocation resourceIdentifier;
    private final List<ElementalType> types;
    private final Map<Stat, Integer> baseStats;
    private final Set<String> labels;
    private final EntityDimensions hitbox;
    private final PokemonBehaviour behaviour;
    private final FormData standardForm;
    private final List<FormData> forms = new ArrayList<>();
    private int catchRate = 45;
    private List<String> abilities = List.of("runaway");
    private PreEvolution preEvolution;
    private final Set<Evolution> evolutions = new java.util.LinkedHashSet<>();

    public Species(String name, int nationalPokedexNumber, ResourceLocation resourceIdentifier, List<ElementalType> types,
                   Map<Stat, Integer> baseStats, Set<String> labels, EntityDimensions hitbox, PokemonBehaviour behaviour) {
        this.name = name;
        this.nationalPokedexNumber = nationalPokedexNumber;
        this.resourceIdentifier = resourceIdentifier;
        this.types = List.copyOf(types);
        this.baseStats = baseStats;
        this.labels = labels;
        this.hitbox = hitbox;
        this.behaviour = behaviour;
        this.standardForm = new FormData("Normal", List.of(), null, null, null);
        standardForm.setSpecies(this);
    }

    public String getName() {
        return name;
    }

    public String showdownId() {
        return resourceIdentifier.getPath();
    }

    public int getNationalPokedexNumber() {
        return nationalPokedexNumber;
    }

    public ResourceLocation getResourceIdentifier() {
        return resourceIdentifier;
    }

    public MutableComponent getTranslatedName() {
        return Component.translatableWithFallback("cobblemon.species." + showdownId() + ".name", name);
    }

    public ElementalType getPrimaryType() {
        return types.getFirst();
    }

    public Iterable<ElementalType> getTypes() {
        return types;
    }

    public Map<Stat, Integer> getBaseStats() {
        return baseStats;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public EntityDimensions getHitbox() {
        return hitbox;
    }

    public float getBaseScale() {
        // Always 1 in this stub, unlike Cobblemon, where each species sets its base scale in its
        // data.
        return 1f;
    }

    public int getCatchRate() {
        return catchRate;
    }

    public void setCatchRate(int catchRate) {
        this.catchRate = catchRate;
    }

    public List<String> getAbilities() {
        return abilities;
    }

    public void setAbilities(List<String> abilities) {
        this.abilities = abilities;
    }

    public PokemonBehaviour getBehaviour() {
        return behaviour;
    }

    public ExperienceGroup getExperienceGroup() {
        // Guessed from the labels here, giving SLOW for legendary, mythical or ultra beast and
        // MEDIUM_FAST for everything else; in Cobblemon each species names its experience group in
        // its data.
        return labels.contains("legendary") || labels.contains("mythical") || labels.contains("ultra_beast")
                ? ExperienceGroup.SLOW : ExperienceGroup.MEDIUM_FAST;
    }

    public boolean getImplemented() {
        // Always true in this stub, unlike Cobblemon, where the implemented flag comes from each
        // species' data.
        return true;
    }

    public Pokemon create(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(this);
        pokemon.setLevel(level);
        pokemon.initializeMoveset();
        pokemon.heal();
        return pokemon;
    }

    /** A move of the species' learnset, learnt on reaching a level. */
    public record LevelUpMove(int level, String move) {}

    /** The species' level-up moves, lowest level first. */
    public List<LevelUpMove> getLevelUpMoves() {
        return levelUpMoves;
    }

    public PreEvolution getPreEvolution() {
        return preEvolution;
    }

    public void setPreEvolution(PreEvolution preEvolution) {
        this.preEvolution = preEvolution;
    }

    public Set<Evolution> getEvolutions() {
        return evolutions;
    }

    public record PreEvolution(String name) {
        public Species getSpecies() {
            return com.cobblemon.mod.common.api.pokemon.PokemonSpecies.getByName(name);
        }
    }

    public record Evolution(String id, com.cobblemon.mod.common.api.pokemon.PokemonProperties result) {
        public com.cobblemon.mod.common.api.pokemon.PokemonProperties getResult() {
            return result;
        }
    }

    public List<FormData> getForms() {
        return forms;
    }

    public Species addForm(FormData form) {
        form.setSpecies(this);
        forms.add(form);
        return this;
    }

    /** The form whose aspects the given aspects cover most fully; the standard form otherwise. */
    public FormData getForm(Set<String> aspects) {
        FormData best = standardForm;
        for (FormData form : forms) {
            if (!form.getAspects().isEmpty() && aspects.containsAll(form.getAspects())
                    && form.getAspects().size() > best.getAspects().size()) best = form;
        }
        return best;
    }

    public FormData getFormByName(String formName) {
        for (FormData form : forms) if (form.getName().equalsIgnoreCase(formName) || form.formOnlyShowdownId().equals(formName)) return form;
        return standardForm.getName().equalsIgnoreCase(formName) ? standardForm : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
