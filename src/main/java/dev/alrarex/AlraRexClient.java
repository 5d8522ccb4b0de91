/*
 * Registers the client-only modules on the mod bus and installs the mod's config screen. It is
 * only reached on a client, and each module's init gets the same bus.
 */
package dev.alrarex;

import dev.alrarex.hyperspace.HyperspaceClient;
import dev.alrarex.usum.client.MoveFxClient;
import dev.alrarex.wormholes.client.GameplayConfigScreen;
import dev.alrarex.wormholes.client.WormholesClient;
import dev.alrarex.wormholes.client.battlecamera.BattleCameraClient;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

final class AlraRexClient {

    private AlraRexClient() {}

    static void init(IEventBus modBus, ModContainer container) {
        HyperspaceClient.init(modBus);
        WormholesClient.init(modBus);
        MoveFxClient.init(modBus);
        BattleCameraClient.init(modBus);
        // The factory ignores the mod argument and builds a GameplayConfigScreen with the given
        // parent screen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
            (IConfigScreenFactory) (mod, parent) -> new GameplayConfigScreen(parent));
    }
}
