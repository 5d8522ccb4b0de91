/** Stand-in for CobbleNav's SpawnData: one possible spawn as CobbleNav shows it. */
package com.metacontent.cobblenav.spawndata;

import com.metacontent.cobblenav.spawndata.resultdata.SpawnResultData;
import java.util.List;

public class SpawnData {
    private final String id;
    private final SpawnResultData result;
    private final String positionType, bucket;
    private final float weight;
    private final Float multiplier;
    private final List<String> conditions, anticonditions;
    private final BlockConditions blockConditions, antiBlockConditions;

    public SpawnData(String id, SpawnResultData result, String positionType, String bucket, float weight, Float multiplier,
                     List<String> conditions, List<String> anticonditions, BlockConditions blockConditions, BlockConditions antiBlockConditions) {
        this.id = id;
        this.result = result;
        this.positionType = positionType;
        this.bucket = bucket;
        this.weight = weight;
        this.multiplier = multiplier;
        this.conditions = conditions;
        this.anticonditions = anticonditions;
        this.blockConditions = blockConditions;
        this.antiBlockConditions = antiBlockConditions;
    }

    public String getId() { return id; }
    public SpawnResultData getResult() { return result; }
    public String getPositionType() { return positionType; }
    public String getBucket() { return bucket; }
    public float getWeight() { return weight; }
}
