/** Stand-in for Cobblemon's ClientBattleSide: the actors on one side of a client battle. */
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

public class ClientBattleSide {
    private final ClientBattle battle;
    private final List<ClientBattleActor> actors = new ArrayList<>();

    public ClientBattleSide(ClientBattle battle) {
        this.battle = battle;
    }

    public ClientBattle getBattle() { return battle; }
    public List<ClientBattleActor> getActors() { return actors; }

    public void addActor(ClientBattleActor actor) {
        actor.setSide(this);
        actors.add(actor);
    }
}
