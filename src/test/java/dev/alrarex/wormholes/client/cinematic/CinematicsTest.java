package dev.alrarex.wormholes.client.cinematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.brigadier.CommandDispatcher;
import dev.alrarex.wormholes.network.NecrozmaScenePayload;
import host.Game;
import net.minecraft.client.CameraType;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class CinematicsTest {
    @Test
    void theSceneCommandAndPayloadNeedANecrozmaOnTheClient() throws Exception {
        CommandSourceStack source = new CommandSourceStack(Game.GAME.player);
        // The client's command dispatcher, filled as NeoForge does when the client joins a world.
        CommandDispatcher<CommandSourceStack> client = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client));
        CameraType view = Game.GAME.client.options.getCameraType();

        assertEquals(0, client.execute("necrozmascene defeat", source));
        assertEquals(0, client.execute("necrozmascene powerup", source));
        // Nothing to seek in while no scene plays.
        assertEquals(0, client.execute("necrozmascene seek 40", source));
        PacketDistributor.sendToPlayer(Game.GAME.player,
                new NecrozmaScenePayload(1, Game.GAME.client.player.getId(), NecrozmaSceneCinematic.DEFEAT_TICKS, null, 0f));
        assertFalse(Cinematics.isPlaying());
        assertEquals(view, Game.GAME.client.options.getCameraType());
    }
}
