/** Stand-in for Minecraft's Criterion: a trigger and its conditions. */
package net.minecraft.advancements;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {}
