/** Stand-in for Minecraft's TargetingConditions: whether one mob may target another. */
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    // targeter may be null (no one in particular); nothing targets itself, a spectator or the dead.
    public boolean test(LivingEntity targeter, LivingEntity target) {
        // This stub checks no range, line of sight or filters, which the real test does.
        return targeter != target && !target.isSpectator() && target.isAlive();
    }
}
