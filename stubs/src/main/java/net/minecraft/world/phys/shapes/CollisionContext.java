/** Stand-in for Minecraft's CollisionContext: who a collision shape is asked for. */
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /**
     * Each call gives a new object here, where Minecraft returns one shared empty context.
     */
    static CollisionContext empty() { return new CollisionContext() {}; }
}
