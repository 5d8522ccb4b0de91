/** Stand-in for NeoForge's LootTableLoadEvent: lets mods replace a loot table as it loads. */
package net.neoforged.neoforge.event;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LootTableLoadEvent extends Event implements ICancellableEvent {
    private final ResourceLocation name;
    private final ResourceKey<LootTable> key;
    private LootTable table;

    public LootTableLoadEvent(ResourceLocation name, LootTable table) {
        this.name = name;
        this.key = ResourceKey.create(Registries.LOOT_TABLE, name);
        this.table = table;
    }

    public ResourceLocation getName() { return name; }
    public ResourceKey<LootTable> getKey() { return key; }
    public LootTable getTable() { return table; }
    public void setTable(LootTable table) { this.table = table; }
}
