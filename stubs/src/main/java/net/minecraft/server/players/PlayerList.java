/** Stand-in for Minecraft's PlayerList: the players logged in, their advancements, lookups and broadcasts. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    /**
     * Fixed at 10 with no setter, unlike Minecraft, where it comes from the server's settings.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getViewDistance() { return viewDistance; }

    /** Logs the player in: adds them to their level, syncs the data packs to them and posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        // Nothing is loaded from saved player data, unlike Minecraft, which reads it as the player
        // joins.
        players.add(player);
        getPlayerAdvancements(player);
        ((ServerLevel) player.level()).addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out: posts PlayerLoggedOutEvent and takes them out of their level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.discard();
        players.remove(player);
        advancements.remove(player.getUUID());
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> {
            PlayerAdvancements a = new PlayerAdvancements(player);
            a.load(server.getAdvancements());
            return a;
        });
    }

    public void broadcast(Player except, double x, double y, double z, double radius, ResourceKey<Level> dimension, Packet<?> packet) {
        for (ServerPlayer p : players)
            if (p != except && p.level().dimension() == dimension && p.distanceToSqr(x, y, z) < radius * radius) p.connection.send(packet);
    }
}
