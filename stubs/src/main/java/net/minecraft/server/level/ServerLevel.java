/** Stand-in for Minecraft's ServerLevel: a server's level keeping block states, entities, saved data and chunk tracking in memory. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager(this);
    private long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, defaultType(dimension)); }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    public void setSeed(long seed) { this.seed = seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureManager structureManager() { return structureManager; }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }
    public void setDayTime(long time) { dayTime = time; }
    /**
     * Any position inside the build height counts as entity-ticking; Minecraft also asks whether
     * its chunk is entity-ticking.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    /**
     * Always true, whatever is loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    /**
     * Does nothing; Minecraft sends the event to nearby players.
     */
    public void levelEvent(int type, BlockPos pos, int data) {}

    // A level with a noise generator makes each chunk the first time it is reached, read or written.
    @Override protected LevelChunk chunkAt(int x, int z, boolean make) {
        return chunkSource.generates() ? chunkSource.getChunk(x, z, chunkSource.decorating() ? ChunkStatus.NOISE : ChunkStatus.FULL, true) : super.chunkAt(x, z, make);
    }

    @Override protected void onChunkLoaded(LevelChunk chunk) { NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true)); }

    @Override public List<ServerPlayer> players() { return liveEntities().stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList(); }

    public Entity getEntity(UUID uuid) {
        for (Entity e : liveEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return liveEntities(); }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        chunkSource.chunkMap.addEntity(entity);
        return true;
    }

    // Adds a player who logged in or respawned (PlayerList calls this).
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    // Takes in an entity that arrives from another level.
    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }

    // One game tick: advances the clocks, ticks every entity that is not riding and every ticking block entity.
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time always advances, with no check of the doDaylightCycle rule that Minecraft
        // keeps.
        dayTime++;
        // No weather, random block ticks, scheduled ticks or despawn checks run here, unlike
        // Minecraft's tick.
        for (Entity entity : new ArrayList<>(liveEntities())) if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        for (BlockEntity be : blockEntities()) tickBlockEntity(be);
        chunkSource.chunkMap.tick();
    }

    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : entity.getPassengers()) tickPassenger(passenger);
    }

    private void tickPassenger(Entity passenger) {
        if (passenger.isRemoved()) return;
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (Entity rider : passenger.getPassengers()) tickPassenger(rider);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    // Sends the particles to each player of this level near enough; returns how many were sent them.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        Packet<?> packet = new ClientboundLevelParticlesPacket(particle, false, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count);
        int sent = 0;
        for (ServerPlayer player : players()) if (sendParticles(player, false, x, y, z, packet)) sent++;
        return sent;
    }

    // One player gets the packet if they are in this level within 32 blocks (512 when far is set).
    private boolean sendParticles(ServerPlayer player, boolean far, double x, double y, double z, Packet<?> packet) {
        if (player.level() != this) return false;
        double range = far ? 512 : 32;
        if (player.distanceToSqr(x, y, z) >= range * range) return false;
        player.connection.send(packet);
        return true;
    }
}
