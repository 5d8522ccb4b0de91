/** Stand-in for Minecraft's MemoryModuleType: a key of a mob's brain memory. */
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Object> LOOK_TARGET = new MemoryModuleType<>("look_target");

    private final String name;

    private MemoryModuleType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
