package dev.alrarex.wormholes.boss;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.wormholes.Wormholes;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Boss definitions are datapack json under data/&lt;namespace&gt;/bosses/&lt;id&gt;.json, one per
 * boss. Override files in config/hyperspace_wormholes/bosses/ replace the fields they list, named
 * &lt;id&gt;.json for our namespace or &lt;namespace&gt;__&lt;id&gt;.json for any other.
 *
 * Reloaded on server start and on a full datapack sync, and cleared when the server stops.
 */
public final class BossDefs {

    private static final String FOLDER = "bosses";
    /**
     * Filled only by reload and emptied when the server stops. Datapack ids come first, then ids
     * that exist only as overrides.
     */
    private static final Map<ResourceLocation, BossDef> DEFS = new LinkedHashMap<>();

    private BossDefs() {}

    public static void register() {
        // The start event gives the first load; later full datapack syncs reload.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> reload(e.getServer()));
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent e) -> {
            // A null player means a sync to everyone, i.e. after a reload.
            if (e.getPlayer() == null) {
                reload(e.getPlayerList().getServer());
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> DEFS.clear());
    }

    /** The boss an id names, or null. */
    public static @Nullable BossDef get(ResourceLocation id) {
        return DEFS.get(id);
    }

    /** A boss by name: a bare path means ours. */
    public static @Nullable BossDef find(String name) {
        // "drake" becomes hyperspace_wormholes:drake. tryParse turns an invalid name into null
        // instead of throwing.
        var id = ResourceLocation.tryParse(name.contains(":") ? name : "hyperspace_wormholes:" + name);
        return id == null ? null : DEFS.get(id);
    }

    /** Every boss id the last reload loaded. */
    public static List<ResourceLocation> ids() {
        // A copy, so callers cannot change the map and the list outlives a later reload.
        return new ArrayList<>(DEFS.keySet());
    }

    /**
     * Returns how many definitions parsed; broken ones are logged and not counted.
     */
    public static int reload(MinecraftServer server) {
        // Datapack definitions first.
        var raw = new LinkedHashMap<ResourceLocation, JsonObject>();
        for (var pack : server.getResourceManager().listResources(
            FOLDER, location -> location.getPath().endsWith(".json")
        ).entrySet()) {
            var file = pack.getKey();
            // Strips the folder and the extension: "bosses/drake.json" becomes "drake".
            var boss = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - ".json".length());
            try (var reader = pack.getValue().openAsReader()) {
                raw.put(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), boss),
                    JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                // One bad definition must not take the others with it.
                Wormholes.LOGGER.error("[boss] couldn't read boss data {}", file, e);
            }
        }
        // Overrides second: name.json overrides hyperspace_wormholes:name,
        // namespace__name.json names its own namespace.
        var folder = FMLPaths.CONFIGDIR.get().resolve("hyperspace_wormholes").resolve(FOLDER);
        try {
            // Creates the folder so it is there to drop overrides into. If this fails, it is
            // logged and the datapack definitions still load.
            Files.createDirectories(folder);
            try (var files = Files.list(folder)) {
                // Sorted so overrides apply in a fixed order. "drake.json" and
                // "hyperspace_wormholes__drake.json" both name the same id, and the later file
                // wins on shared fields.
                for (var file : files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    var name = file.getFileName().toString();
                    name = name.substring(0, name.length() - ".json".length());
                    var split = name.indexOf("__");
                    // split > 0 means a leading "__" is not a separator: "other__drake" gives
                    // other:drake, while "__drake" stays in our namespace.
                    var id = split > 0
                        ? ResourceLocation.tryParse(name.substring(0, split) + ":" + name.substring(split + 2))
                        : ResourceLocation.tryParse("hyperspace_wormholes:" + name);
                    if (id == null) {
                        Wormholes.LOGGER.warn("[boss] skipping override {}: not a valid id", file);
                        continue;
                    }
                    try {
                        // The file is parsed before anything is merged, so a broken override
                        // changes nothing.
                        var override = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                        // An override with no datapack base defines a boss on its own.
                        var base = raw.computeIfAbsent(id, d -> new JsonObject());
                        // Only top-level fields are replaced: an override's forms array replaces
                        // every form and is not merged entry by entry.
                        for (var field : override.entrySet()) base.add(field.getKey(), field.getValue());
                    } catch (IOException | RuntimeException e) {
                        Wormholes.LOGGER.error("[boss] couldn't read boss override {}", file, e);
                    }
                }
            }
        } catch (IOException e) {
            Wormholes.LOGGER.error("[boss] couldn't read the boss override folder {}", folder, e);
        }
        // Cleared only after all json is read. A definition that now fails to parse disappears
        // rather than keeping its previous version.
        DEFS.clear();
        for (var entry : raw.entrySet()) {
            try {
                DEFS.put(entry.getKey(), BossDef.parse(entry.getKey(), entry.getValue()));
            } catch (RuntimeException e) {
                Wormholes.LOGGER.error("[boss] boss data {} is invalid", entry.getKey(), e);
            }
        }
        Wormholes.LOGGER.info("[boss] loaded {} boss definitions: {}", DEFS.size(), DEFS.keySet());
        return DEFS.size();
    }
}
