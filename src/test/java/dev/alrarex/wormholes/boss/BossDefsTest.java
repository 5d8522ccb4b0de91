/*
 * Drives boss definition reloads from override files in the config folder. Each file's top-level
 * fields replace the datapack definition's fields, and a malformed file must not stop the rest
 * from loading. A datapack sync aimed at one player keeps the loaded set, while a sync to everyone
 * reloads it. The finally block deletes the files and reloads, so later tests see only datapack
 * definitions.
 */
package dev.alrarex.wormholes.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alrarex.wormholes.Wormholes;
import host.Game;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import org.junit.jupiter.api.Test;

class BossDefsTest {
    @Test
    void overrideFilesReplaceTopLevelFieldsOnEveryReload() throws Exception {
        Game.GAME.getClass();
        Path folder = FMLPaths.CONFIGDIR.get().resolve("hyperspace_wormholes/bosses");
        Path beast = folder.resolve("ultra_beast.json");
        // A double underscore in the file name splits namespace from path, so this file defines
        // other:drake.
        Path other = folder.resolve("other__drake.json");
        Path broken = folder.resolve("broken.json");
        ResourceLocation drake = ResourceLocation.fromNamespaceAndPath("other", "drake");
        try {
            Files.writeString(beast, "{\"name\": \"Ultra Beast\", \"scale\": 2, \"moves\": [\"U-turn\", \"Brick Break\"]}");
            Files.writeString(other, "{\"properties\": \"charizard level=80\", \"banned_moves\": []}");
            // Left unfinished on purpose; the reload below still has to succeed.
            Files.writeString(broken, "{\"name\": ");
            assertTrue(Game.type("/boss reload").endsWith("[chat] Loaded 4 boss definitions.\n"));
            BossDef def = BossDefs.get(Wormholes.id("ultra_beast"));
            assertEquals("Ultra Beast", def.name);
            assertEquals(2f, def.scale);
            // Move names come back lowercased with spaces and punctuation dropped: "U-turn"
            // becomes uturn and "Brick Break" becomes brickbreak.
            assertEquals("[uturn, brickbreak]", def.moves.toString());
            // Fields the override leaves out keep the datapack's values.
            assertEquals("level=60", def.properties);
            // Also left out of the override, so this is the datapack's value, not a default.
            assertEquals(3.0, def.hpPerTrainer);
            assertTrue(BossDefs.get(drake).bannedMoves.isEmpty());
            assertTrue(Game.type("/boss defs").contains("other:drake"));
            assertEquals("charizard level=80", BossDefs.find("other:drake").properties);

            // A sync to one player doesn't reload; a sync to everyone (after /reload) does.
            Files.delete(beast);
            Files.delete(other);
            // A sync with a player given leaves the deleted files' definitions in place.
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(Game.GAME.server.getPlayerList(), Game.GAME.player));
            assertNotNull(BossDefs.get(drake));
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(Game.GAME.server.getPlayerList(), null));
            // other:drake came only from its override file, so after the reload it is gone.
            assertNull(BossDefs.get(drake));
            // ultra_beast still exists from the datapack, and without the override its name is
            // null again.
            assertNull(BossDefs.get(Wormholes.id("ultra_beast")).name);
        } finally {
            Files.deleteIfExists(beast);
            Files.deleteIfExists(other);
            Files.deleteIfExists(broken);
            // Reloads after deleting the files so no override leaks into other tests.
            BossDefs.reload(Game.GAME.server);
        }
    }
}
