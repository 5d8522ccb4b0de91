/** Stand-in for Minecraft's ContextAwarePredicate: a loot-context condition; conditions are not evaluated here, so it passes. */
package net.minecraft.advancements.critereon;

public class ContextAwarePredicate {
    public boolean matches(Object context) { return true; }
}
