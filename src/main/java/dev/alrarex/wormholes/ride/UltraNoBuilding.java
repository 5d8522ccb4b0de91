package dev.alrarex.wormholes.ride;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * You can't build here. Right-clicks on blocks and block breaking are cancelled inside the Ultra dimensions,
 * except for players in creative mode.
 */
public final class UltraNoBuilding {

    private UltraNoBuilding() {}

    public static void register() {
        // Cancelling the right-click stops anything being placed or used on a block.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            // Every right-click on a block is cancelled, so using blocks is refused as well as
            // placing.
            if (blocks(event.getEntity(), event.getLevel())) event.setCanceled(true);
        });
        // ...and breaking.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            if (blocks(event.getPlayer(), (Level) event.getLevel())) event.setCanceled(true);
        });
    }

    /**
     * The whole rule. A null {@code player} counts as not being in creative, so it is blocked too.
     */
    public static boolean blocks(@Nullable Player player, Level level) {
        // A creative player passes only when there is a player to ask. A break with no player is
        // always refused in an Ultra dimension.
        return UltraDimensions.isUltra(level) && (player == null || !player.isCreative());
    }
}
