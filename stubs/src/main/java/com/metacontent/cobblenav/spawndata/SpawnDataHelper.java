/** Stand-in for CobbleNav's SpawnDataHelper: the spawns a player could get from one bucket. */
package com.metacontent.cobblenav.spawndata;

import com.metacontent.cobblenav.utils.WeightedBucket;
import java.util.List;
import kotlin.Pair;
import net.minecraft.server.level.ServerPlayer;

public final class SpawnDataHelper {
    public static final SpawnDataHelper INSTANCE = new SpawnDataHelper();

    private SpawnDataHelper() {
    }

    /** The bucket's chance and its spawns for the player; no spawner runs here, so the bucket is empty. */
    public Pair<WeightedBucket, List<CheckedSpawnData>> checkPlayerSpawns(ServerPlayer player, String bucketName) {
        return new Pair<>(new WeightedBucket(bucketName, 0.0F), List.of());
    }
}
