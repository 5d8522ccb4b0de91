/** Stand-in for Minecraft's Brain: a mob's memories, kept in a map. */
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /**
     * This stub stores any key, while the real Brain ignores memory types it wasn't built with and
     * lets memories expire.
     */
    public <U> void setMemory(MemoryModuleType<U> type, U value) { if (value == null) memories.remove(type); else memories.put(type, value); }
    public void eraseMemory(MemoryModuleType<?> type) { memories.remove(type); }
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }
}
