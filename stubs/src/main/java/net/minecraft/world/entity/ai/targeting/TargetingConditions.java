/** Stand-in for Minecraft's TargetingConditions: whether one mob may target another. */
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
