/** Stand-in for Minecraft's ServerChunkCache: a server level's chunks, generator, tickets and entity tracking. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState(List.of());
    // Region tickets held, as (type, chunk, distance) entries.
    public final List<Ticket<?>> tickets = new ArrayList<>();

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {}

    public ServerChunkCache(ServerLevel level) { this.level = level; this.chunkMap = new ChunkMap(level); }

    public ChunkGenerator getGenerator() { return generator; }
    // Host side: the generator this level reports.
    public void setGenerator(ChunkGenerator generator) { this.generator = generator; }
    public RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    public ChunkAccess getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Ticket<>(type, pos, distance, value)); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.remove(new Ticket<>(type, pos, distance, value)); }

    public void broadcast(Entity entity, Packet<?> packet) {
        ChunkMap.TrackedEntity tracked = chunkMap.entityMap.get(entity.getId());
        if (tracked != null) for (ServerPlayerConnection c : tracked.seenBy) c.send(packet);
    }
}
