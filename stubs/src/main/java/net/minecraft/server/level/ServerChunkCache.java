/** Stand-in for Minecraft's ServerChunkCache: a server level's chunks, generator (and the generation of a noise level's chunks), tickets and entity tracking. */
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();
    private ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState(List.of());
    // A noise level's chunks, at whatever status each has reached.
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private int decorating;
    // Region tickets held, as (type, chunk, distance) entries.
    public final List<Ticket<?>> tickets = new ArrayList<>();

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {}

    public ServerChunkCache(ServerLevel level) { this.level = level; this.chunkMap = new ChunkMap(level); }

    public ChunkGenerator getGenerator() { return generator; }
    // Host side: the generator this level reports.
    public void setGenerator(ChunkGenerator generator) {
        this.generator = generator;
        this.generatorState = generator.createState(level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET), randomState, level.getSeed());
    }
    public RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    /**
     * load is ignored and the chunk is always made; Minecraft returns null for an unloaded chunk
     * when load is false.
     */
    public ChunkAccess getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }

    // Whether the level's chunks are generated: a noise generator's. The others hold only what is written to them.
    boolean generates() { return generator instanceof NoiseBasedChunkGenerator; }
    boolean decorating() { return decorating > 0; }

    /**
     * The chunk brought to at least the status, in the game's order: its structure starts, its terrain, then its
     * decoration, after which it is full and loaded. While a chunk is decorated, the chunks it reaches into are
     * brought to their terrain only, as the game's generation region holds its neighbours.
     */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) chunks.put(key, chunk = new LevelChunk(level, new ChunkPos(x, z)));
        if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_STARTS)) {
            chunk.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
            generator.createStructures(level.registryAccess(), generatorState, level.structureManager(), chunk, level.getStructureManager());
        }
        if (status.isOrAfter(ChunkStatus.NOISE) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.NOISE)) {
            chunk.setPersistedStatus(ChunkStatus.NOISE);
            generator.fillFromNoise(randomState, level.structureManager(), chunk);
        }
        // Biomes, surface, carvers, light and spawning never run between these steps, unlike
        // Minecraft's chunk pipeline.
        if (status.isOrAfter(ChunkStatus.FULL) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)) {
            chunk.setPersistedStatus(ChunkStatus.FEATURES);
            decorating++;
            try {
                generator.applyBiomeDecoration(level, chunk, level.structureManager());
            } finally {
                decorating--;
            }
            chunk.setPersistedStatus(ChunkStatus.FULL);
            level.onChunkLoaded(chunk);
        }
        return chunk;
    }

    /**
     * Tickets are only recorded; none keeps a chunk loaded as Minecraft's do.
     */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Ticket<>(type, pos, distance, value)); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.remove(new Ticket<>(type, pos, distance, value)); }

    public void broadcast(Entity entity, Packet<?> packet) {
        ChunkMap.TrackedEntity tracked = chunkMap.entityMap.get(entity.getId());
        if (tracked != null) for (ServerPlayerConnection c : tracked.seenBy) c.send(packet);
    }
}
