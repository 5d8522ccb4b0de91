/** Stand-in for Cobblemon's IllusionEffect: the Pokémon a sent-out Pokémon looks like. */
package com.cobblemon.mod.common.entity.pokemon.effects;

import com.cobblemon.mod.common.pokemon.Pokemon;

public record IllusionEffect(Pokemon mock) {
}
