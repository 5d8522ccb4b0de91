/** Stand-in for Cobblemon's StringSpeciesFeature: a named species feature with a text value (such as prism_fusion=dusk). */
package com.cobblemon.mod.common.api.pokemon.feature;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class StringSpeciesFeature implements CustomPokemonProperty {
    private final String name;
    private String value;

    public StringSpeciesFeature(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void apply(Pokemon pokemon) {
        pokemon.setFeature(name, value);
    }
}
