/*
 * Holds a rider's return point as a dimension key, an exact position and a yaw, and can be saved
 * and loaded through CODEC.
 */
package dev.alrarex.wormholes.ride;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A saved return location: dimension, position and facing.
 */
public record HomePoint(ResourceKey<Level> dimension, Vec3 pos, float yRot) {
    /**
     * Reads and writes the three components under the keys dimension, pos and y_rot, so renaming a
     * key stops saved points from loading.
     */
    public static final Codec<HomePoint> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(HomePoint::dimension),
            Vec3.CODEC.fieldOf("pos").forGetter(HomePoint::pos),
            Codec.FLOAT.fieldOf("y_rot").forGetter(HomePoint::yRot)
    ).apply(instance, HomePoint::new));

    /** Overworld spawn, block-centred, facing yaw 0. */
    static HomePoint worldSpawn(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // atBottomCenterOf centres x and z in the spawn block and keeps y at its floor, so a spawn
        // block at 10,64,-3 becomes 10.5,64.0,-2.5.
        return new HomePoint(
                overworld.dimension(),
                Vec3.atBottomCenterOf(overworld.getSharedSpawnPos()),
                0f);
    }
}
