/** Stand-in for Cobblemon's SpawnablePositionType: a kind of spawnable position, by name. */
package com.cobblemon.mod.common.api.spawning.position;

public record SpawnablePositionType<T extends SpawnablePosition>(String name) {
    public String getName() {
        return name;
    }
}
