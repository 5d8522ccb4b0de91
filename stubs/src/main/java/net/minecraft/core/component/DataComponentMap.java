/** Stand-in for Minecraft's DataComponentMap: component values by type. */
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new HashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type); else map.put(type, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public DataComponentMap build() {
            Map<DataComponentType<?>, Object> copy = Map.copyOf(map);
            return new DataComponentMap() { public <T> T get(DataComponentType<? extends T> type) { return (T) copy.get(type); } };
        }
    }
}
