/*
 * Gets a player out of Hyperspace through the /stuck command: a player with an entry in the
 * world's trips map leaves that trip through Trips.leave, and anyone else is teleported to the
 * overworld's shared spawn.
 */
package dev.alrarex.hyperspace;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /stuck} - leaves Hyperspace: ends the player's trip if one is running, otherwise
 * sends the player to the overworld spawn.
 */
public class StuckCommand {
    public static void register() {
        // Registered on every RegisterCommandsEvent; getPlayerOrException makes the command fail
        // when a non-player source runs it.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                event.getDispatcher().register(Commands.literal("stuck").executes(context ->
                        stuck(context.getSource().getPlayerOrException()))));
    }

    private static int stuck(ServerPlayer player) {
        if (!Hyperspace.inHyperspace(player)) {
            player.sendSystemMessage(Component.literal("You can only use this inside Hyperspace.")
                    .withStyle(ChatFormatting.RED));
            // Zero reports failure to the command dispatcher, and one reports success.
            return 0;
        }
        if (WorldData.get(player.server).trips.containsKey(player.getUUID())) {
            Trips.leave(player, true);
        } else {
            ServerLevel overworld = player.server.overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            Recall.sentOut(player);
            // Adding 0.5 to x and z centres the player on the spawn block, and the current yaw and
            // pitch are kept.
            player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        }
        return 1;
    }
}
