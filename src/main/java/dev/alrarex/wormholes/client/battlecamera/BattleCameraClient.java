/*
 * Reads one boolean flag from a JSON file in the config directory, then registers a hook that runs
 * BattleCamera.tick after every client tick. Each tick reads enabled(), so the camera can only
 * become active when the flag is on.
 */
package dev.alrarex.wormholes.client.battlecamera;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client entry point for the battle camera. */
public final class BattleCameraClient {
    private static final String FILE = "horizons_movefx_camera.json";
    private static boolean enabled = true;

    public static void init(IEventBus modBus) {
        loadConfig();
        // The listener runs after each client tick and passes the current Minecraft instance to
        // the camera's tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> BattleCamera.tick(Minecraft.getInstance()));
    }

    public static boolean enabled() {
        return enabled;
    }

    /** Reads the "battleCamera" flag, writing the default back if the file lacks it. */
    private static void loadConfig() {
        var file = FMLPaths.CONFIGDIR.get().resolve(FILE);
        JsonObject cfg = new JsonObject();
        // A missing file leaves cfg empty, so the default is written and the file is created. A
        // valid top-level value that is not an object, such as an array, is replaced by the
        // default object.
        if (Files.exists(file)) {
            try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                var el = JsonParser.parseReader(reader);
                if (el.isJsonObject()) cfg = el.getAsJsonObject();
            } catch (IOException | RuntimeException ignored) {
                // Unreadable or malformed JSON leaves the file untouched, and the camera defaults
                // to enabled.
                enabled = true;
                return;
            }
        }
        // A missing key counts as enabled; for example, an empty {} yields true.
        enabled = !cfg.has("battleCamera") || cfg.get("battleCamera").getAsBoolean();

        if (!cfg.has("battleCamera")) {
            cfg.addProperty("battleCamera", enabled);
            try {
                Files.createDirectories(file.getParent());
                // Write failures are ignored, and the flag already set in memory still applies.
                Files.writeString(
                        file,
                        new GsonBuilder().setPrettyPrinting().create().toJson(cfg) + "\n",
                        StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
        }
    }
}
