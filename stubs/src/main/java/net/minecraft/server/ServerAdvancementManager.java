/** Stand-in for Minecraft's ServerAdvancementManager: reads data/<ns>/advancement/**.json with their criteria. */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.*;
import net.minecraft.advancements.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class ServerAdvancementManager implements ResourceManagerReloadListener {
    private static final String DIR = "advancement";
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();
    private AdvancementTree tree = new AdvancementTree();

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Map<ResourceLocation, AdvancementHolder> out = new LinkedHashMap<>();
        manager.listResources(DIR, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(DIR.length() + 1, path.length() - 5));
            out.put(id, new AdvancementHolder(id, parse(id, resource)));
        });
        advancements = out;
        tree = new AdvancementTree();
        tree.addAll(out.values());
        for (AdvancementNode root : tree.roots()) if (root.advancement().display().isPresent()) TreeNodePosition.run(root);
    }

    private static Advancement parse(ResourceLocation id, Resource resource) {
        try (Reader in = resource.openAsReader()) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
            // Only the hidden flag of display is read here; the title, description, icon and frame
            // are dropped, unlike Minecraft's full advancement codec.
            Optional<DisplayInfo> display = json.has("display") ? Optional.of(new DisplayInfo(json.getAsJsonObject("display").has("hidden")
                    && json.getAsJsonObject("display").get("hidden").getAsBoolean())) : Optional.empty();
            Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
            if (json.has("criteria")) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) {
                JsonObject c = e.getValue().getAsJsonObject();
                CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.get(ResourceLocation.parse(c.get("trigger").getAsString()));
                // A trigger missing from TRIGGER_TYPES leaves a null criterion here, where
                // Minecraft's codec fails the file.
                criteria.put(e.getKey(), trigger == null ? null : criterion(trigger, c.has("conditions") ? nbt(c.get("conditions")) : new CompoundTag()));
            }
            return new Advancement(parent, display, criteria);
        } catch (Exception e) {
            // Any bad file aborts the whole reload here; Minecraft logs it and loads the others.
            throw new IllegalStateException("Couldn't load advancement " + id + " from " + resource.sourcePackId(), e);
        }
    }

    private static <T extends CriterionTriggerInstance> Criterion<T> criterion(CriterionTrigger<T> trigger, Tag conditions) {
        return new Criterion<>(trigger, trigger.codec().parse(NbtOps.INSTANCE, conditions).getOrThrow());
    }

    /** JSON as NBT, for decoding data files with codecs. */
    public static Tag nbt(JsonElement e) {
        if (e.isJsonObject()) {
            CompoundTag t = new CompoundTag();
            e.getAsJsonObject().entrySet().forEach(x -> t.put(x.getKey(), nbt(x.getValue())));
            return t;
        }
        if (e.isJsonArray()) return NbtOps.INSTANCE.createList(e.getAsJsonArray().asList().stream().map(ServerAdvancementManager::nbt));
        if (e.getAsJsonPrimitive().isBoolean()) return ByteTag.valueOf((byte) (e.getAsBoolean() ? 1 : 0));
        if (e.getAsJsonPrimitive().isNumber()) return NbtOps.INSTANCE.createNumeric(e.getAsNumber());
        return StringTag.valueOf(e.getAsString());
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    public AdvancementTree tree() { return tree; }
}
