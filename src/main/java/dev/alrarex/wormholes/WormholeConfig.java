/*
 * Keeps the mod's user settings in one shared instance that Gson fills from
 * hyperspace_wormholes.json in the config directory. The field initializers serve as defaults.
 * load replaces the instance only when the file parses to a non-null object, then writes the
 * current instance back as pretty-printed JSON.
 */
package dev.alrarex.wormholes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Settings read from {@code config/hyperspace_wormholes.json}.
 */
public final class WormholeConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static WormholeConfig instance = new WormholeConfig();

    /** Whether riding needs one of {@link #allowedMounts}. */
    public boolean requireMount = true;
    public List<String> allowedMounts = List.of(
            "cobblemon:solgaleo",
            "cobblemon:lunala",
            "cobblemon:necrozma");

    public boolean gameWormholeColours = true;

    public static WormholeConfig get() {
        return instance;
    }

    public static void load() {
        var file = FMLPaths.CONFIGDIR.get().resolve("hyperspace_wormholes.json");
        try {
            if (Files.exists(file)) {
                var loaded = GSON.fromJson(Files.readString(file), WormholeConfig.class);
                // An empty file parses to null and keeps the current instance. Fields absent from
                // the JSON keep their initializer values, because Gson builds the object through
                // its no-argument constructor.
                if (loaded != null) {
                    instance = loaded;
                }
            }
            // Written back so missing fields appear with their defaults.
            Files.writeString(file, GSON.toJson(instance));
        } catch (IOException | RuntimeException e) {
            // A read or parse failure skips the write, so the unreadable file stays as it is and
            // the earlier instance stays in use.
            Wormholes.LOGGER.error("Failed to read {}, using defaults", file, e);
        }
    }
}
