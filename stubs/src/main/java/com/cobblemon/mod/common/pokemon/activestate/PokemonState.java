/** Stand-in for Cobblemon's PokemonState: where a Pokémon is (in its ball, or out as an entity). */
package com.cobblemon.mod.common.pokemon.activestate;

public abstract class PokemonState {
}
