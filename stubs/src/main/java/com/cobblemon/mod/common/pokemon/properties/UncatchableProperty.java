/** Stand-in for Cobblemon's UncatchableProperty: marks a Pokémon that Poké Balls bounce off. */
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;

public final class UncatchableProperty {
    public static final UncatchableProperty INSTANCE = new UncatchableProperty();
    public static final String KEY = "uncatchable";

    private UncatchableProperty() {
    }

    public CustomPokemonProperty uncatchable() {
        return pokemon -> pokemon.getPersistentData().putBoolean(KEY, true);
    }

    public CustomPokemonProperty catchable() {
        return pokemon -> pokemon.getPersistentData().remove(KEY);
    }
}
