/** Stand-in for Cobblemon's CustomPokemonProperty: a property that can be applied to a Pokémon or its entity. */
package com.cobblemon.mod.common.api.properties;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

/**
 * Only apply is declared here; the real interface also declares asString and matches.
 */
public interface CustomPokemonProperty {
    void apply(Pokemon pokemon);

    default void apply(PokemonEntity entity) {
        apply(entity.getPokemon());
    }
}
