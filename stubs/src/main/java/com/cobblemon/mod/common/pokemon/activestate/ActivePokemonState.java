/** Stand-in for Cobblemon's ActivePokemonState: the Pokémon is out as an entity. */
package com.cobblemon.mod.common.pokemon.activestate;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

public abstract class ActivePokemonState extends PokemonState {
    public abstract PokemonEntity getEntity();

    public void recall() {
        PokemonEntity entity = getEntity();
        if (entity != null && !entity.isRemoved()) entity.discard();
    }
}
