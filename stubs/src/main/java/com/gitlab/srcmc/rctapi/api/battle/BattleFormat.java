/** Stand-in for the RCT API's BattleFormat: the Cobblemon format RCT starts a battle in. */
package com.gitlab.srcmc.rctapi.api.battle;

public enum BattleFormat {
    GEN_9_SINGLES(com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_SINGLES()),
    GEN_9_DOUBLES(com.cobblemon.mod.common.battles.BattleFormat.Companion.getGEN_9_DOUBLES());

    private final com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat;

    BattleFormat(com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat) {
        this.cobblemonFormat = cobblemonFormat;
    }

    public com.cobblemon.mod.common.battles.BattleFormat getCobblemonFormat() { return cobblemonFormat; }
}
