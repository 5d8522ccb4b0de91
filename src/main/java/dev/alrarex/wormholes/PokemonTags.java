package dev.alrarex.wormholes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * Pokémon tags from datapacks: JSON files under {@code data/<ns>/tags/pokemon/} with a
 * {@code values} list of strings and an optional {@code replace} flag, the same file shape as
 * vanilla block and item tags.
 */
public final class PokemonTags implements ResourceManagerReloadListener {
    private static final String DIRECTORY = "tags/pokemon";

    /**
     * Replaced as a whole on each reload and never changed in place.
     */
    private static Map<ResourceLocation, List<String>> tags = Map.of();

    /** Registers the reload listener on the game event bus. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(new PokemonTags()));
    }

    /** The values a tag lists; empty for anything unknown. */
    public static List<String> get(ResourceLocation tag) {
        return tags.getOrDefault(tag, List.of());
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<ResourceLocation, List<String>> loaded = new HashMap<>();
        // Each stack holds the same file from every pack, with later packs after earlier ones.
        manager.listResourceStacks(DIRECTORY, path -> path.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            // For example, "tags/pokemon/legendary.json" in namespace ns becomes ns:legendary. A
            // subfolder stays in the tag path.
            ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(
                    DIRECTORY.length() + 1, path.length() - ".json".length()));
            List<String> values = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Like item tags: replace discards what earlier files in the stack declared.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        values.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // Duplicates are skipped, and each value keeps its first position.
                        if (!values.contains(value.getAsString())) {
                            values.add(value.getAsString());
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    Wormholes.LOGGER.error("Couldn't read Pokémon tag {} from {}", tag, resource.sourcePackId(), e);
                }
            }
            // Stored as an immutable copy, so callers of get cannot change it.
            loaded.put(tag, List.copyOf(values));
        });
        // A single assignment, so readers see the old map or the new one, never a partly filled
        // map.
        tags = loaded;
    }
}
