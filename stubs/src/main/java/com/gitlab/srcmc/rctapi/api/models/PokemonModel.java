/** Stand-in for the RCT API's PokemonModel: one team member as read from JSON (species and level). */
package com.gitlab.srcmc.rctapi.api.models;

public class PokemonModel {
    private String species = "";
    private int level = 1;

    public String getSpecies() { return species; }
    public int getLevel() { return level; }
}
