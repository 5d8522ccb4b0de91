/*
 * Cancels block breaking in the hyperspace dimension by listening for both the left-click event
 * and the break event.
 */
package dev.alrarex.hyperspace;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Blocks cannot be broken in hyperspace.
 */
public class NoBlockBreaking {
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock e) -> {
            if (isHyperspace(e.getLevel())) e.setCanceled(true);
        });
        // BreakEvent gives a level accessor rather than a Level, so it is checked with instanceof
        // before its dimension is read.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            if (e.getLevel() instanceof Level level && isHyperspace(level)) e.setCanceled(true);
        });
    }

    public static boolean isHyperspace(Level level) {
        return level.dimension().equals(Hyperspace.HYPERSPACE);
    }
}
