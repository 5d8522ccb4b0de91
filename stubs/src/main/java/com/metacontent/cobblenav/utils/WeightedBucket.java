/** Stand-in for CobbleNav's WeightedBucket: a spawn bucket and its chance. */
package com.metacontent.cobblenav.utils;

public class WeightedBucket {
    private final String name;
    private final float chance;

    public WeightedBucket(String name, float chance) {
        this.name = name;
        this.chance = chance;
    }

    public String getName() { return name; }
    public float getChance() { return chance; }
}
