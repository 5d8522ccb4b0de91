/** Stand-in for Cobblemon's ActiveClientBattlePokemon: an active slot as the client sees it, with its queued tile animations. */
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.client.battle.animations.TileAnimation;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class ActiveClientBattlePokemon implements Targetable {
    private final ClientBattleActor actor;
    private ClientBattlePokemon battlePokemon;
    private final ArrayDeque<TileAnimation> animations = new ArrayDeque<>();

    public ActiveClientBattlePokemon(ClientBattleActor actor, ClientBattlePokemon battlePokemon) {
        this.actor = actor;
        this.battlePokemon = battlePokemon;
    }

    public ClientBattleActor getActor() { return actor; }
    public ClientBattlePokemon getBattlePokemon() { return battlePokemon; }
    public void setBattlePokemon(ClientBattlePokemon battlePokemon) { this.battlePokemon = battlePokemon; }
    public ArrayDeque<TileAnimation> getAnimations() { return animations; }
    public BattleFormat getFormat() { return actor.getSide().getBattle().getFormat(); }

    @Override
    public String getPNX() {
        return actor.getShowdownId() + (char) ('a' + Math.max(0, actor.getActivePokemon().indexOf(this)));
    }

    public List<ActiveClientBattlePokemon> getAllActivePokemon() {
        List<ActiveClientBattlePokemon> all = new ArrayList<>();
        for (ClientBattleSide side : actor.getSide().getBattle().getSides()) {
            for (ClientBattleActor other : side.getActors()) all.addAll(other.getActivePokemon());
        }
        return all;
    }

    public List<ActiveClientBattlePokemon> getSidePokemon() {
        List<ActiveClientBattlePokemon> all = new ArrayList<>();
        for (ClientBattleActor other : actor.getSide().getActors()) all.addAll(other.getActivePokemon());
        return all;
    }

    public boolean isAllied(ActiveClientBattlePokemon other) {
        return other.actor.getSide() == actor.getSide();
    }

    public void animate(float tickDelta) {
        TileAnimation animation = animations.peek();
        if (animation != null && animation.invoke(this, tickDelta)) animations.poll();
    }
}
