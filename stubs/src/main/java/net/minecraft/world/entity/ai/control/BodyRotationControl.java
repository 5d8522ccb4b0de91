/** Stand-in for Minecraft's BodyRotationControl: turns a mob's body toward its head. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    // Each tick: a moving mob's body faces its yaw; a standing one's body stays within 75 degrees of its head.
    public void clientTick() {
        double dx = mob.getX() - mob.xo, dz = mob.getZ() - mob.zo;
        // This stub uses a fixed 75-degree clamp, unlike the real control, which uses the mob's
        // getMaxHeadYRot and, once the head has stayed still for 10 ticks, swings the body
        // gradually to face it.
        if (dx * dx + dz * dz > 2.5E-7) mob.yBodyRot = mob.getYRot();
        else mob.yBodyRot = mob.yHeadRot - Mth.clamp(Mth.degreesDifference(mob.yBodyRot, mob.yHeadRot), -75f, 75f);
    }
}
