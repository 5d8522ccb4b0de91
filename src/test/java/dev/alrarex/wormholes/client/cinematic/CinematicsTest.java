/*
 * Tests the client-side `necrozmascene` command. The test fills a fresh dispatcher by posting
 * `RegisterClientCommandsEvent`, then runs commands with a source built from the server player.
 * With no Necrozma in view, the commands return 0, and a scene payload naming the player instead
 * of a Necrozma starts nothing. Once a Necrozma spawned on the server reaches the client, `power`
 * plays the scene in third person. The scene ends one tick after `POWER_UP_TICKS` and restores the
 * earlier camera type.
 */
package dev.alrarex.wormholes.client.cinematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.brigadier.CommandDispatcher;
import dev.alrarex.wormholes.network.NecrozmaScenePayload;
import host.Game;
import net.minecraft.client.CameraType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class CinematicsTest {
    @Test
    void theSceneCommandPlaysOnANecrozmaTheClientSeesToItsEnd() throws Exception {
        // A source built from the server player is enough for the client dispatcher to run these
        // commands.
        CommandSourceStack source = new CommandSourceStack(Game.GAME.player);
        // The client's command dispatcher, filled as NeoForge does when the client joins a world.
        CommandDispatcher<CommandSourceStack> client = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client));
        CameraType view = Game.GAME.client.options.getCameraType();

        // A result of 0 means the command found no Necrozma that the client can see.
        assertEquals(0, client.execute("necrozmascene defeat", source));
        // Nothing to seek in while no scene plays.
        assertEquals(0, client.execute("necrozmascene seek 40", source));
        PacketDistributor.sendToPlayer(Game.GAME.player,
                new NecrozmaScenePayload(1, Game.GAME.client.player.getId(), NecrozmaSceneCinematic.DEFEAT_TICKS, null, 0f));
        assertFalse(Cinematics.isPlaying());

        // A Necrozma on the server comes into the client's view, and the scene plays on it from its camera path.
        ServerLevel level = Game.GAME.player.serverLevel();
        PokemonEntity necrozma = PokemonProperties.Companion.parse("necrozma").createEntity(level);
        // The Necrozma is placed 6 blocks along +X from the player, well within the client's view.
        necrozma.moveTo(Game.GAME.player.getX() + 6, Game.GAME.player.getY(), Game.GAME.player.getZ(), 0, 0);
        level.addFreshEntity(necrozma);
        try {
            // One tick lets the spawn packet reach the client before the command looks for the
            // Necrozma.
            Game.GAME.tick(1);
            // A result of 1 means the scene was started on the Necrozma the client now sees.
            assertEquals(1, client.execute("necrozmascene power", source));
            assertTrue(Cinematics.isPlaying());
            assertEquals(CameraType.THIRD_PERSON_BACK, Game.GAME.client.options.getCameraType());
            // One tick past the scene's length lets it finish and restore the view.
            Game.GAME.tick(NecrozmaSceneCinematic.POWER_UP_TICKS + 1);
            assertFalse(Cinematics.isPlaying());
            assertEquals(view, Game.GAME.client.options.getCameraType());
        } finally {
            necrozma.discard();
            // The tick lets the removal reach the client so later tests do not see the Necrozma.
            Game.GAME.tick(1);
        }
    }
}
