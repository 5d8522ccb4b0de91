/** Stand-in for Cobblemon's PokemonSizeCategory: the size bands an intrinsic scale falls in. */
package com.cobblemon.mod.common.pokemon;

public enum PokemonSizeCategory {
    SMALL, AVERAGE, LARGE, GIANT
}
