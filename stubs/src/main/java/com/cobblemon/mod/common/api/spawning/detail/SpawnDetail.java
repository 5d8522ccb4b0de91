/** Stand-in for Cobblemon's SpawnDetail: one entry of the spawn pool. */
package com.cobblemon.mod.common.api.spawning.detail;

import com.cobblemon.mod.common.api.spawning.position.SpawnablePositionType;

public abstract class SpawnDetail {
    private String id = "";
    private String bucket = "common";
    private SpawnablePositionType<?> spawnablePositionType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public SpawnablePositionType<?> getSpawnablePositionType() {
        return spawnablePositionType;
    }

    public void setSpawnablePositionType(SpawnablePositionType<?> spawnablePositionType) {
        this.spawnablePositionType = spawnablePositionType;
    }
}
