/** Stand-in for Cobblemon's BattleType: how many actors and active Pokémon each side has. */
package com.cobblemon.mod.common.battles;

public class BattleType {
    private final String name;
    private final int actorsPerSide, slotsPerActor;

    public BattleType(String name, int actorsPerSide, int slotsPerActor) {
        this.name = name;
        this.actorsPerSide = actorsPerSide;
        this.slotsPerActor = slotsPerActor;
    }

    public String getName() { return name; }
    public int getSlotsPerActor() { return slotsPerActor; }
    public int getPokemonPerSide() { return actorsPerSide * slotsPerActor; }
}
