/** Stand-in for Cobblemon's SpawnablePosition: a place something may spawn; its companion holds the position types. */
package com.cobblemon.mod.common.api.spawning.position;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SpawnablePosition {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private final Map<String, SpawnablePositionType<?>> types = new LinkedHashMap<>();

        private Companion() {
            for (String name : new String[]{"grounded", "seafloor", "lavafloor", "submerged", "surface", "fishing"}) register(new SpawnablePositionType<>(name));
        }

        private void register(SpawnablePositionType<?> type) {
            types.put(type.getName(), type);
        }

        public SpawnablePositionType<?> getByName(String name) {
            return types.get(name);
        }
    }
}
