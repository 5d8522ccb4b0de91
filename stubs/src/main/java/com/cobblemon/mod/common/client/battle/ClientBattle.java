/** Stand-in for Cobblemon's ClientBattle: the client's view of the battle it is in or watches. */
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.BattleFormat;
import java.util.UUID;

public class ClientBattle {
    private final UUID battleId;
    private final BattleFormat format;
    private final ClientBattleSide side1 = new ClientBattleSide(this), side2 = new ClientBattleSide(this);
    private boolean mustChoose, spectating, minimised;

    public ClientBattle(UUID battleId, BattleFormat format) {
        this.battleId = battleId;
        this.format = format;
    }

    public UUID getBattleId() { return battleId; }
    public BattleFormat getFormat() { return format; }
    public ClientBattleSide getSide1() { return side1; }
    public ClientBattleSide getSide2() { return side2; }
    public ClientBattleSide[] getSides() { return new ClientBattleSide[]{side1, side2}; }
    public boolean getMustChoose() { return mustChoose; }
    public void setMustChoose(boolean mustChoose) { this.mustChoose = mustChoose; }
    public boolean getSpectating() { return spectating; }
    public void setSpectating(boolean spectating) { this.spectating = spectating; }
    public boolean getMinimised() { return minimised; }
    public void setMinimised(boolean minimised) { this.minimised = minimised; }

    public ClientBattleActor getParticipatingActor(UUID uuid) {
        for (ClientBattleSide side : getSides()) {
            for (ClientBattleActor actor : side.getActors()) if (actor.getUuid().equals(uuid)) return actor;
        }
        return null;
    }
}
