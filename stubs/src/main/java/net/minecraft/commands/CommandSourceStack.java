/** Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level; replies go to its player. */
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final @Nullable Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, ServerLevel level, Vec3 position, int permissionLevel, String textName) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** The server console: the Overworld spawn, permission level 4. */
    public CommandSourceStack(MinecraftServer server) {
        this(server, null, server.overworld(), server.overworld() == null ? Vec3.ZERO : Vec3.atLowerCornerOf(server.overworld().getSharedSpawnPos()), 4, "Server");
    }

    /** An entity running a command where it stands; a player has its own permission level. */
    public CommandSourceStack(Entity entity) {
        this(entity.getServer(), entity, (ServerLevel) entity.level(), entity.position(),
                entity instanceof ServerPlayer player ? player.getPermissionLevel() : 0, entity.getScoreboardName());
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public @Nullable Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public @Nullable ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** Replies to the source: its player's messages, or the console output. */
    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else if (entity == null) System.out.println("[" + textName + "] " + message.getString());
    }

    /**
     * Ignores broadcastToAdmins; the game may also tell other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { sendSystemMessage(message.get()); }

    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
}
