/** Stand-in for Minecraft's ChunkMap: tracks which players see each entity of a level. */
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    public final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    void addEntity(Entity entity) {
        TrackedEntity tracked = new TrackedEntity(entity, entity.getType().clientTrackingRange());
        entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(level.players());
    }

    void tick() {
        List<ServerPlayer> players = level.players();
        for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) {
            if (tracked.entity.isRemoved() || tracked.entity.level() != level) entityMap.remove(tracked.entity.getId());
            else {
                tracked.seenBy.removeIf(c -> c.getPlayer().isRemoved() || c.getPlayer().level() != level);
                tracked.updatePlayers(players);
            }
        }
    }

    public class TrackedEntity {
        final Entity entity;
        private final int range;
        public final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        TrackedEntity(Entity entity, int range) { this.entity = entity; this.range = range; }

        // Range in blocks: the entity type's tracking range, in chunks, times 16.
        private int getEffectiveRange() { return range * 16; }

        public void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) {
                if (player == entity) continue;
                double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ(), r = getEffectiveRange();
                if (dx * dx + dz * dz <= r * r) seenBy.add(player.connection);
                else seenBy.remove(player.connection);
            }
        }
    }
}
