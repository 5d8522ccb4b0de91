/** Stand-in for Minecraft's ClientLevel: the client's copy of a level; entities are added and removed by id, and the sky flash is settable. */
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public int skyFlashTime;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) { super(dimension, dimensionType, registryAccess, true); }

    public void addEntity(Entity entity) { addFreshEntity(entity); }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) entity.setRemoved(reason);
    }

    public Iterable<Entity> entitiesForRendering() { return liveEntities(); }

    @Override
    public List<AbstractClientPlayer> players() { return liveEntities().stream().filter(e -> e instanceof AbstractClientPlayer).map(e -> (AbstractClientPlayer) e).toList(); }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    /**
     * Always white here; Minecraft's cloud colour changes with time of day and weather.
     */
    public Vec3 getCloudColor(float partialTick) { return new Vec3(1, 1, 1); }

    public int getSkyFlashTime() { return skyFlashTime; }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        if (skyFlashTime > 0) skyFlashTime--;
    }
}
