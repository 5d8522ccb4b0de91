/** Stand-in for the RCT API's Events: the event keys RCT posts. */
package com.gitlab.srcmc.rctapi.api.events;

import com.gitlab.srcmc.rctapi.api.battle.BattleState;

public final class Events {
    public static final Key<BattleState> BATTLE_ENDED = new Key<>("battle_ended");

    private Events() {}

    public record Key<T>(String name) {}
}
