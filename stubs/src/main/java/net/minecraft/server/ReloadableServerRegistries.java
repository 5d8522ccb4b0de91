/** Stand-in for Minecraft's ReloadableServerRegistries: the data-pack registries such as loot tables. */
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final RegistryAccess registries;

        public Holder(RegistryAccess registries) { this.registries = registries; }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = registries.registryOrThrow(Registries.LOOT_TABLE).get(key);
            return table != null ? table : LootTable.EMPTY;
        }
    }
}
