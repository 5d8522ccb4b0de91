/** Stand-in for Cobblemon's InBattleMove: one move of a Showdown moveset with its PP. */
package com.cobblemon.mod.common.battles;

public class InBattleMove {
    private final String id;
    private final int pp;
    private final boolean disabled;

    public InBattleMove(String id, int pp, boolean disabled) {
        this.id = id;
        this.pp = pp;
        this.disabled = disabled;
    }

    public String getId() { return id; }
    public int getPp() { return pp; }

    public boolean canBeUsed() { return !disabled && pp > 0; }
}
