/** Stand-in for Cobblemon's ErroredBattleStart: a battle that could not start. */
package com.cobblemon.mod.common.battles;

public class ErroredBattleStart extends BattleStartResult {
}
