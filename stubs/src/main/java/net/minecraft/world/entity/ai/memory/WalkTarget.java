/** Stand-in for Minecraft's WalkTarget: where a mob wants to walk, how fast and how close. */
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final Vec3 target;
    private final Entity entity;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(Entity entity, float speed, int closeEnough) { this(entity.position(), entity, speed, closeEnough); }
    public WalkTarget(BlockPos pos, float speed, int closeEnough) { this(Vec3.atBottomCenterOf(pos), null, speed, closeEnough); }
    private WalkTarget(Vec3 target, Entity entity, float speed, int closeEnough) {
        this.target = target; this.entity = entity; this.speedModifier = speed; this.closeEnoughDist = closeEnough;
    }

    /**
     * This gives a point, while the real getTarget returns a PositionTracker that the caller asks
     * for the current position.
     */
    public Vec3 getTarget() { return entity != null ? entity.position() : target; }
    public float getSpeedModifier() { return speedModifier; }
    public int getCloseEnoughDist() { return closeEnoughDist; }
}
