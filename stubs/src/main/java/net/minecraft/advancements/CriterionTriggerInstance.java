/** Stand-in for Minecraft's CriterionTriggerInstance: the conditions of one criterion. */
package net.minecraft.advancements;

public interface CriterionTriggerInstance {}
