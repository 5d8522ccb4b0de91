/** Stand-in for Cobblemon's InactivePokemonState: the Pokémon is in its ball. */
package com.cobblemon.mod.common.pokemon.activestate;

public class InactivePokemonState extends PokemonState {
}
