/** Stand-in for Minecraft's LootContextParamSet: the parameters a kind of loot table needs. */
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/**
 * This holds only the required parameters. Minecraft's set also lists the allowed ones.
 */
public record LootContextParamSet(Set<LootContextParam<?>> required) {}
