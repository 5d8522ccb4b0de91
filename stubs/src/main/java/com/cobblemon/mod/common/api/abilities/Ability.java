/** Stand-in for Cobblemon's Ability: a Pokémon's ability, by name. */
package com.cobblemon.mod.common.api.abilities;

public record Ability(String name, boolean forced) {
    public String getName() {
        return name;
    }
}
