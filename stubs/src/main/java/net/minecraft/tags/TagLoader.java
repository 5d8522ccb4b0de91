/** Stand-in for Minecraft's TagLoader: reads data/<ns>/tags/<registry>/...json into a registry's tags. */
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {}

    public static <T> void loadTags(Registry<T> registry, ResourceManager manager) {
        String dir = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, List<String>> raw = new HashMap<>();
        manager.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5));
            List<String> entries = new ArrayList<>();
            for (Resource r : stack) {
                try (Reader in = r.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement e : json.getAsJsonArray("values"))
                        entries.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                } catch (Exception e) {
                    throw new IllegalStateException("Couldn't read tag " + tag + " from " + r.sourcePackId(), e);
                }
            }
            raw.put(tag, entries);
        });
        Map<TagKey<T>, List<Holder<T>>> out = new HashMap<>();
        for (ResourceLocation tag : raw.keySet()) out.put(TagKey.create(registry.key(), tag), resolve(registry, raw, tag, new HashSet<>()));
        registry.bindTags(out);
    }

    private static <T> List<Holder<T>> resolve(Registry<T> registry, Map<ResourceLocation, List<String>> raw, ResourceLocation tag, Set<ResourceLocation> seen) {
        List<Holder<T>> out = new ArrayList<>();
        if (!seen.add(tag)) return out;
        if (!raw.containsKey(tag)) {
            registry.getTagOrEmpty(TagKey.create(registry.key(), tag)).forEach(out::add);
            return out;
        }
        // The required flag of object entries is ignored here, and any id missing from the
        // registry is skipped silently; Minecraft fails the whole tag when a required entry cannot
        // be found.
        for (String entry : raw.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) out.addAll(resolve(registry, raw, ResourceLocation.parse(entry.substring(1)), seen));
            else registry.getHolder(ResourceLocation.parse(entry)).ifPresent(out::add);
        }
        return out;
    }
}
