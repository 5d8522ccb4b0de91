/** Stand-in for Cobblemon's PokemonSpawnDetail: a spawn pool entry for one Pokémon. */
package com.cobblemon.mod.common.api.spawning.detail;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import kotlin.ranges.IntRange;

public class PokemonSpawnDetail extends SpawnDetail {
    private PokemonProperties pokemon = PokemonProperties.Companion.parse("");
    private IntRange levelRange;

    public PokemonProperties getPokemon() {
        return pokemon;
    }

    public void setPokemon(PokemonProperties pokemon) {
        this.pokemon = pokemon;
    }

    public IntRange getLevelRange() {
        return levelRange;
    }

    public void setLevelRange(IntRange levelRange) {
        this.levelRange = levelRange;
    }
}
