/** Stand-in for Cobblemon's PokemonBattle: two sides, their actors and the battle's state (Showdown is not run). */
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.dispatch.BattleDispatch;
import com.cobblemon.mod.common.battles.dispatch.DispatchResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final BattleSide side1, side2;
    private final Map<UUID, BattleMessage> majorBattleActions = new HashMap<>();
    private final Set<UUID> spectators = new HashSet<>();
    private final ConcurrentLinkedQueue<BattleDispatch> dispatches = new ConcurrentLinkedQueue<>();
    private DispatchResult dispatchResult = () -> true;
    private int turn;
    private boolean started, ended;
    private BattleEndResult endResult;
    private final List<Consumer<PokemonBattle>> onEndHandlers = new ArrayList<>();
    public final List<String> showdownActions = new ArrayList<>();
    public final List<Component> chatLog = new ArrayList<>();

    public PokemonBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
        side1.setBattle(this);
        side2.setBattle(this);
    }

    public UUID getBattleId() { return battleId; }
    public BattleFormat getFormat() { return format; }
    public BattleSide getSide1() { return side1; }
    public BattleSide getSide2() { return side2; }
    public int getTurn() { return turn; }
    public void setTurn(int turn) { this.turn = turn; }
    public boolean getStarted() { return started; }
    public void setStarted(boolean started) { this.started = started; }
    public boolean getEnded() { return ended; }
    public BattleEndResult getEndResult() { return endResult; }
    public void setEndResult(BattleEndResult endResult) { this.endResult = endResult; }
    public List<Consumer<PokemonBattle>> getOnEndHandlers() { return onEndHandlers; }
    public Set<UUID> getSpectators() { return spectators; }
    public Map<UUID, BattleMessage> getMajorBattleActions() { return majorBattleActions; }
    public ConcurrentLinkedQueue<BattleDispatch> getDispatches() { return dispatches; }
    public DispatchResult getDispatchResult() { return dispatchResult; }
    public void setDispatchResult(DispatchResult dispatchResult) { this.dispatchResult = dispatchResult; }

    public List<BattleActor> getActors() {
        List<BattleActor> all = new ArrayList<>(List.of(side1.getActors()));
        all.addAll(List.of(side2.getActors()));
        return all;
    }

    public List<ActiveBattlePokemon> getActivePokemon() {
        List<ActiveBattlePokemon> all = new ArrayList<>(side1.getActivePokemon());
        all.addAll(side2.getActivePokemon());
        return all;
    }

    public List<UUID> getPlayerUUIDs() {
        List<UUID> all = new ArrayList<>();
        for (BattleActor actor : getActors()) all.addAll(actor.getPlayerUUIDs());
        return all;
    }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> all = new ArrayList<>();
        for (UUID id : getPlayerUUIDs()) {
            ServerPlayer player = BattleActor.player(id);
            if (player != null) all.add(player);
        }
        return all;
    }

    /**
     * Actions are only collected in showdownActions, because no Showdown process reads them in
     * this stub.
     */
    public void writeShowdownAction(String... messages) {
        showdownActions.addAll(List.of(messages));
    }

    public void broadcastChatMessage(Component component) {
        chatLog.add(component);
        for (BattleActor actor : getActors()) actor.sendMessage(component);
    }

    public void sendSidedUpdate(BattleActor source, NetworkPacket<?> allySidePacket, NetworkPacket<?> opponentSidePacket, boolean spectatorsAsAlly) {
        for (BattleActor actor : getActors()) actor.sendUpdate(actor.getSide() == source.getSide() ? allySidePacket : opponentSidePacket);
        for (UUID id : spectators) {
            ServerPlayer player = BattleActor.player(id);
            if (player != null) (spectatorsAsAlly ? allySidePacket : opponentSidePacket).sendToPlayer(player);
        }
    }

    public void end(BattleEndResult result) {
        endResult = result;
        ended = true;
        BattleRegistry.closeBattle(this);
        for (Consumer<PokemonBattle> handler : onEndHandlers) handler.accept(this);
    }

    public void stop() {
        end(BattleEndResult.STOPPED);
    }
}
