/** Stand-in for Cobblemon's CobblemonConfig: the settings the mod reads and changes. */
package com.cobblemon.mod.common.config;

public class CobblemonConfig {
    private int maxPokemonLevel = 100;
    private float shinyRate = 8192f;
    private float defaultFleeDistance = 32f;
    private float pokemonIntrinsicSizeMin = 0.5f;
    private float pokemonIntrinsicSizeMax = 1.5f;

    public int getMaxPokemonLevel() {
        return maxPokemonLevel;
    }

    public void setMaxPokemonLevel(int maxPokemonLevel) {
        this.maxPokemonLevel = maxPokemonLevel;
    }

    public float getShinyRate() {
        return shinyRate;
    }

    public float getDefaultFleeDistance() {
        return defaultFleeDistance;
    }

    public float getPokemonIntrinsicSizeMin() {
        return pokemonIntrinsicSizeMin;
    }

    public float getPokemonIntrinsicSizeMax() {
        return pokemonIntrinsicSizeMax;
    }
}
