/*
 * Checks that game start writes the boss config file with exactly seven keys, and that the file's
 * catchSeconds matches the value loaded in memory.
 */
package dev.alrarex.wormholes.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Game;
import java.nio.file.Files;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class BossConfigTest {
    @Test
    void theConfigFileIsWrittenAtStartWithEveryKnob() throws Exception {
        // Touching Game.GAME runs Game's static start-up first, and that start-up writes the file
        // read next.
        Game.GAME.getClass();
        JsonObject file = JsonParser.parseString(Files.readString(FMLPaths.CONFIGDIR.get().resolve("hyperspace_wormholes_boss.json"))).getAsJsonObject();
        // Sorting the keys makes the check independent of the order the file lists them in, so an
        // extra or missing key fails it.
        assertEquals("[aiSkill, catchBelow, catchSeconds, emptyHealSeconds, hpPerTrainer, maxTrainers, scale]",
                file.keySet().stream().sorted().toList().toString());
        assertEquals(BossConfig.get().catchSeconds, file.get("catchSeconds").getAsInt());
    }
}
