/** Stand-in for Cobblemon's ClientBattleActor: one participant as the client sees it. */
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;

public class ClientBattleActor {
    private final String showdownId;
    private final MutableComponent displayName;
    private final UUID uuid;
    private final ActorType type;
    private final List<ActiveClientBattlePokemon> activePokemon = new ArrayList<>();
    private ClientBattleSide side;

    public ClientBattleActor(String showdownId, MutableComponent displayName, UUID uuid, ActorType type) {
        this.showdownId = showdownId;
        this.displayName = displayName;
        this.uuid = uuid;
        this.type = type;
    }

    public String getShowdownId() { return showdownId; }
    public MutableComponent getDisplayName() { return displayName; }
    public UUID getUuid() { return uuid; }
    public ActorType getType() { return type; }
    public List<ActiveClientBattlePokemon> getActivePokemon() { return activePokemon; }
    public ClientBattleSide getSide() { return side; }
    public void setSide(ClientBattleSide side) { this.side = side; }
}
