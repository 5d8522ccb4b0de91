/** Stand-in for Minecraft's ChunkMap: tracks which players see each entity of a level, and sends them the entity as it comes into view, changes and leaves. */
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ChunkMap {
    // The chunks, around each player, that a generated level makes as the player comes near (a small view distance).
    static final int VIEW_DISTANCE = 2;
    public final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    void addEntity(Entity entity) {
        TrackedEntity tracked = new TrackedEntity(entity, entity.getType().clientTrackingRange());
        // A second entity with the same id replaces the first here; Minecraft throws when an
        // entity is already tracked.
        entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(level.players());
    }

    void tick() {
        List<ServerPlayer> players = level.players();
        // Only a noise level loads chunks here, in a 5 by 5 square around each player, and none
        // are unloaded; Minecraft loads chunks by ticket out to the server's view distance.
        if (level.getChunkSource().generates())
            for (ServerPlayer player : players)
                for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++)
                    for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) level.getChunk(player.chunkPosition().x + x, player.chunkPosition().z + z);
        for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) {
            if (tracked.entity.isRemoved() || tracked.entity.level() != level) {
                entityMap.remove(tracked.entity.getId());
                tracked.broadcast(new ClientboundRemoveEntitiesPacket(tracked.entity.getId()));
            } else {
                // A player who left the level has a new client level already.
                tracked.seenBy.removeIf(c -> c.getPlayer().isRemoved() || c.getPlayer().level() != level);
                tracked.updatePlayers(players);
                tracked.sendChanges();
            }
        }
    }

    public class TrackedEntity {
        final Entity entity;
        private final int range;
        public final Set<ServerPlayerConnection> seenBy = new HashSet<>();
        private Vec3 sentPos;
        private float sentYRot, sentXRot;
        private List<Entity> sentPassengers = List.of();

        TrackedEntity(Entity entity, int range) { this.entity = entity; this.range = range; }

        // Range in blocks: the entity type's tracking range, in chunks, times 16.
        private int getEffectiveRange() { return range * 16; }

        /** A player sees the entity when within its range and the entity shows itself to them. */
        public void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) {
                if (player == entity) continue;
                // The range is the entity type's alone and is not capped by view distance, unlike
                // Minecraft, which also weighs the passengers' ranges.
                double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ(), r = getEffectiveRange();
                if (dx * dx + dz * dz <= r * r && entity.broadcastToPlayer(player)) {
                    if (seenBy.add(player.connection)) addPairing(player);
                } else if (seenBy.remove(player.connection)) {
                    player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
                }
            }
        }

        /** The entity as it is now, to a player who starts seeing it. */
        private void addPairing(ServerPlayer player) {
            player.connection.send(new ClientboundAddEntityPacket(entity));
            player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), entity.getEntityData().getAll()));
            if (entity.isVehicle()) player.connection.send(new ClientboundSetPassengersPacket(entity));
            if (entity.isPassenger()) player.connection.send(new ClientboundSetPassengersPacket(entity.getVehicle()));
        }

        /** What changed since the last tick: the place and facing, the synced values, the riders. */
        private void sendChanges() {
            if (!entity.position().equals(sentPos) || entity.getYRot() != sentYRot || entity.getXRot() != sentXRot) {
                sentPos = entity.position();
                sentYRot = entity.getYRot();
                sentXRot = entity.getXRot();
                // Any move or turn goes out as a full teleport here; Minecraft sends small moves
                // as relative move packets.
                broadcast(new ClientboundTeleportEntityPacket(entity));
            }
            List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
            if (dirty != null) broadcast(new ClientboundSetEntityDataPacket(entity.getId(), dirty));
            if (!entity.getPassengers().equals(sentPassengers)) {
                sentPassengers = List.copyOf(entity.getPassengers());
                broadcast(new ClientboundSetPassengersPacket(entity));
            }
        }

        private void broadcast(Packet<?> packet) {
            for (ServerPlayerConnection c : seenBy) c.send(packet);
        }
    }
}
