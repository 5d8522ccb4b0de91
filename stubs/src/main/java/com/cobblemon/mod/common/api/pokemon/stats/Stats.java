/** Stand-in for Cobblemon's Stats: the permanent and battle-only statistics. */
package com.cobblemon.mod.common.api.pokemon.stats;

public enum Stats implements Stat {
    HP("hp"), ATTACK("atk"), DEFENCE("def"), SPECIAL_ATTACK("spa"), SPECIAL_DEFENCE("spd"), SPEED("spe"),
    EVASION("evasion"), ACCURACY("accuracy");

    public static final java.util.List<Stats> PERMANENT = java.util.List.of(HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED);
    private final String showdownId;

    Stats(String showdownId) {
        this.showdownId = showdownId;
    }

    @Override
    public String getShowdownId() {
        return showdownId;
    }
}
