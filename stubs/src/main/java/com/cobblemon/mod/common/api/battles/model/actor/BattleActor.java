/** Stand-in for Cobblemon's BattleActor: one participant of a battle with its team, active slots and choices. */
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private final List<ActiveBattlePokemon> activePokemon = new ArrayList<>();
    private final List<ShowdownActionResponse> responses = new ArrayList<>();
    private PokemonBattle battle;
    private BattleSide side;
    private String showdownId = "";
    private ShowdownActionRequest request;
    private boolean mustChoose;

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = pokemonList;
        for (BattlePokemon pokemon : pokemonList) pokemon.setActor(this);
    }

    public abstract ActorType getType();

    public abstract MutableComponent getName();

    public UUID getUuid() { return uuid; }
    public List<BattlePokemon> getPokemonList() { return pokemonList; }
    public List<ActiveBattlePokemon> getActivePokemon() { return activePokemon; }
    public List<ShowdownActionResponse> getResponses() { return responses; }
    public PokemonBattle getBattle() { return battle; }
    public void setBattle(PokemonBattle battle) { this.battle = battle; }
    public BattleSide getSide() { return side; }
    public void setSide(BattleSide side) { this.side = side; }
    public String getShowdownId() { return showdownId; }
    public void setShowdownId(String showdownId) { this.showdownId = showdownId; }
    public ShowdownActionRequest getRequest() { return request; }
    public boolean getMustChoose() { return mustChoose; }

    public List<UUID> getPlayerUUIDs() { return List.of(); }

    /**
     * The empty body drops the message, so a subclass must override it for a player to see battle
     * chat.
     */
    public void sendMessage(Component component) {}

    public void sendUpdate(NetworkPacket<?> packet) {
        for (UUID id : getPlayerUUIDs()) {
            ServerPlayer player = player(id);
            if (player != null) packet.sendToPlayer(player);
        }
    }

    public void setRequest(ShowdownActionRequest request) {
        this.request = request;
        responses.clear();
        mustChoose = request != null && !request.getWait();
        if (mustChoose) onChoiceRequested();
    }

    public void onChoiceRequested() {}

    public void setActionResponses(List<ShowdownActionResponse> responses) {
        this.responses.clear();
        this.responses.addAll(responses);
        mustChoose = false;
        if (battle != null) battle.writeShowdownAction(">" + showdownId + " "
            + responses.stream().map(ShowdownActionResponse::toShowdownString).collect(Collectors.joining(",")));
    }

    public static ServerPlayer player(UUID id) {
        return PlayerExtensionsKt.getPlayer(id);
    }
}
