/** Stand-in for Cobblemon's PlayerPartyStore: a player's party, its Pokémon owned by that player. */
package com.cobblemon.mod.common.api.storage.party;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerPartyStore extends PartyStore {
    private final UUID playerUUID;
    private ServerPlayer player;

    public PlayerPartyStore(UUID playerUUID) {
        super(UUID.randomUUID());
        this.playerUUID = playerUUID;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** Sends the party to its player's client; there is no separate client copy here. */
    public void sendTo(ServerPlayer player) {
    }
}
