/** Stand-in for the RCT API's BattleRules: the rules of an RCT battle (only the defaults exist here). */
package com.gitlab.srcmc.rctapi.api.battle;

public class BattleRules {
}
