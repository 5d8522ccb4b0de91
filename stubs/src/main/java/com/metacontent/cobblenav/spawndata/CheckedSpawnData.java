/** Stand-in for CobbleNav's CheckedSpawnData: a spawn with its chance for a player right now. */
package com.metacontent.cobblenav.spawndata;

public class CheckedSpawnData {
    private final SpawnData spawnData;
    private final float spawnChance;

    public CheckedSpawnData(SpawnData spawnData, float spawnChance) {
        this.spawnData = spawnData;
        this.spawnChance = spawnChance;
    }

    public SpawnData getSpawnData() { return spawnData; }
    public float getSpawnChance() { return spawnChance; }
}
