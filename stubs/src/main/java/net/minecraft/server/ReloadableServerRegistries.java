/** Stand-in for Minecraft's ReloadableServerRegistries: the data-pack registries such as loot tables and item modifiers. */
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /**
     * Fills the loot table and item modifier registries from data/<ns>/loot_table/**.json and
     * data/<ns>/item_modifier/**.json, plus the vanilla block tables declared in code (Blocks.DROPS_SELF).
     * Each table passes through LootTableLoadEvent, whose listeners may replace it; a cancelled one is left out.
     * A file that doesn't decode is reported and skipped.
     */
    public static void load(RegistryAccess registries, ResourceManager manager) {
        Registry<LootItemFunction> modifiers = registries.registryOrThrow(Registries.ITEM_MODIFIER);
        read(manager, "item_modifier", LootItemFunctions.TYPED_CODEC).forEach(modifiers::add);
        Map<ResourceLocation, LootTable> tables = read(manager, "loot_table", LootTable.DIRECT_CODEC);
        // Each block in Blocks.DROPS_SELF gets a table built here, with one pool that drops its
        // item once, unless a file already gave that id; Minecraft reads the vanilla block tables
        // from data-pack JSON like any other table.
        for (Block block : Blocks.DROPS_SELF) tables.putIfAbsent(block.getLootTable().location(), new LootTable(LootContextParamSets.BLOCK, Optional.empty(),
                List.of(new LootPool(List.of(new LootItem(block.asItem(), 1, List.of(), List.of())), 1, List.of(), List.of())), List.of()));
        Registry<LootTable> lootTables = registries.registryOrThrow(Registries.LOOT_TABLE);
        tables.forEach((id, table) -> {
            table.setLootTableId(id);
            LootTableLoadEvent event = NeoForge.EVENT_BUS.post(new LootTableLoadEvent(id, table));
            if (!event.isCanceled()) lootTables.add(id, event.getTable());
        });
    }

    private static <T> Map<ResourceLocation, T> read(ResourceManager manager, String dir, Codec<T> codec) {
        Map<ResourceLocation, T> out = new LinkedHashMap<>();
        manager.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5));
            try (Reader in = resource.openAsReader()) {
                // Files are decoded from NBT with NbtOps here, not from JSON with registry-aware
                // ops as in Minecraft.
                DataResult<T> value = codec.parse(NbtOps.INSTANCE, ServerAdvancementManager.nbt(JsonParser.parseReader(in)));
                if (value.isSuccess()) out.put(id, value.getOrThrow());
                else System.err.println("Couldn't parse " + dir + " " + id + ": " + value.errorMessage().orElse(""));
            } catch (Exception e) {
                System.err.println("Couldn't read " + dir + " " + id + ": " + e);
            }
        });
        return out;
    }

    public static class Holder {
        private final RegistryAccess registries;

        public Holder(RegistryAccess registries) { this.registries = registries; }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = registries.registryOrThrow(Registries.LOOT_TABLE).get(key);
            return table != null ? table : LootTable.EMPTY;
        }
    }
}
