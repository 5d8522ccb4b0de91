package dev.alrarex;

import dev.alrarex.hyperspace.Hyperspace;
import dev.alrarex.usum.MoveFx;
import dev.alrarex.usum.battle.BattleSpacing;
import dev.alrarex.wormholes.Wormholes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * Entry point. Wires the Hyperspace, Wormholes and move effect modules onto the
 * mod bus, plus the client-only parts on a client.
 */
@Mod(AlraRex.MOD_ID)
public final class AlraRex {

    public static final String MOD_ID = "hyperspace_wormholes";

    public AlraRex(IEventBus modBus, ModContainer container, Dist dist) {
        // Registration itself waits for RegisterPayloadHandlersEvent, so channels added by the
        // init calls below still get registered.
        modBus.addListener(Packets::register);

        Hyperspace.init(modBus);
        Wormholes.init(modBus, container);

        MoveFx.init(modBus);
        BattleSpacing.init(modBus);

        // Client-only wiring is kept behind this check so a dedicated server never loads client
        // classes.
        if (dist.isClient()) {
            AlraRexClient.init(modBus, container);
        }
    }
}
