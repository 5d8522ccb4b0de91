/*
 * Tests how the battle camera flag is read from `horizons_movefx_camera.json` in the config
 * directory. `load` calls the non-public `loadConfig` by reflection to read the file again. The
 * test saves the file's text first. It then writes several variants, checking both `enabled()` and
 * what ends up in the file. `finally` writes the saved text back and reloads it so the rest of the
 * run sees the original setting.
 */
package dev.alrarex.wormholes.client.battlecamera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import host.Game;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class BattleCameraClientTest {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("horizons_movefx_camera.json");

    /** Reads the file again, as the client's start does. */
    private static void load() throws Exception {
        // `setAccessible` lets the test call the method whatever its access modifier.
        Method load = BattleCameraClient.class.getDeclaredMethod("loadConfig");
        load.setAccessible(true);
        load.invoke(null);
    }

    @Test
    void theCameraFlagIsReadAndAMissingOneWrittenBack() throws Exception {
        // Touching `Game.GAME` initialises the `Game` class before the file is read, since
        // `readString` throws if the file is missing.
        Game.GAME.getClass();
        // The exact text is saved so `finally` can restore it byte for byte.
        String kept = Files.readString(FILE);
        try {
            Files.writeString(FILE, "{\"battleCamera\": false, \"other\": 3}");
            load();
            assertFalse(BattleCameraClient.enabled());
            // A file that already has the flag is not rewritten, so its formatting and other keys
            // stay as they were.
            assertEquals("{\"battleCamera\": false, \"other\": 3}", Files.readString(FILE));

            // Other keys are kept when the flag is added.
            Files.writeString(FILE, "{\"other\": 3}");
            load();
            assertTrue(BattleCameraClient.enabled());
            var written = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            assertTrue(written.get("battleCamera").getAsBoolean());
            assertEquals(3, written.get("other").getAsInt());

            // A malformed file leaves the camera on and is kept as it is; a missing one counts as empty.
            Files.writeString(FILE, "[battleCamera");
            load();
            assertTrue(BattleCameraClient.enabled());
            assertEquals("[battleCamera", Files.readString(FILE));
            // After the delete the file is missing; loading treats it as empty, turns the camera
            // on and writes the flag back.
            Files.delete(FILE);
            load();
            assertTrue(JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().get("battleCamera").getAsBoolean());
        } finally {
            Files.writeString(FILE, kept);
            // Reloading after the restore makes `enabled()` match the original file again.
            load();
        }
    }
}
