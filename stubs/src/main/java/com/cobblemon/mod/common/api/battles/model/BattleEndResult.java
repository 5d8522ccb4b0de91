/** Stand-in for Cobblemon's BattleEndResult: how a battle ended. */
package com.cobblemon.mod.common.api.battles.model;

public enum BattleEndResult {
    WIN, FLEE, CAPTURE, STOPPED
}
