/** Stand-in for Cobblemon's BattleFormat: the battle type of a Showdown format. */
package com.cobblemon.mod.common.battles;

public class BattleFormat {
    public static final Companion Companion = new Companion();
    private static final BattleFormat GEN_9_SINGLES = new BattleFormat("cobblemon", new BattleType("singles", 1, 1));
    private static final BattleFormat GEN_9_DOUBLES = new BattleFormat("cobblemon", new BattleType("doubles", 1, 2));
    private final String mod;
    private final BattleType battleType;

    public BattleFormat(String mod, BattleType battleType) {
        this.mod = mod;
        this.battleType = battleType;
    }

    public String getMod() { return mod; }
    public BattleType getBattleType() { return battleType; }

    public static final class Companion {
        public BattleFormat getGEN_9_SINGLES() { return GEN_9_SINGLES; }
        public BattleFormat getGEN_9_DOUBLES() { return GEN_9_DOUBLES; }
    }
}
