/** Stand-in for Minecraft's ServerPlayer: a player on the server that records the messages it is sent. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** A message shown to the player: in chat, or on the action bar above the hotbar. */
    public record SentMessage(Component text, boolean actionBar) {}

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /** Every message sent to this player, oldest first. */
    public final List<SentMessage> messages = new ArrayList<>();
    private GameType gameType = GameType.SURVIVAL;
    private int permissionLevel;
    private boolean disconnected;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * The message is only kept in messages; Minecraft sends it to the client as a system chat
     * packet.
     */
    public void sendSystemMessage(Component message, boolean actionBar) { messages.add(new SentMessage(message, actionBar)); }
    /**
     * Plays nothing; Minecraft sends the player a sound packet.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    public GameType gameMode() { return gameType; }
    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        getAbilities().mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        // Spectator mode leaves flying as it was, while Minecraft's GameType turns it on; no
        // game-mode event or packet is sent either.
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }

    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override public void stopRiding() { super.stopRiding(); }

    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; ejectPassengers(); stopRiding(); }

    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        // angle, forced and message are ignored; Minecraft stores the angle and the forced flag
        // and may tell the player.
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
    }

    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        teleportTo(to, x, y, z, Set.of(), yRot, xRot);
    }

    /** Each tick meets the player's tick criteria, as the game's does. */
    @Override public void tick() {
        super.tick();
        CriteriaTriggers.TICK.trigger(this);
    }

    /** Moves the player, into another level if need be, and tells its client; a change of level meets the changed_dimension criteria and posts PlayerChangedDimensionEvent. */
    @Override public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        ResourceKey<Level> from = level().dimension();
        boolean changed = to != level();
        if (changed) stopRiding();
        if (changed) connection.send(new ClientboundRespawnPacket(to.dimension(), to.dimensionType(), to.getBiome(BlockPos.containing(x, y, z))));
        super.teleportTo(to, x, y, z, relative, yRot, xRot);
        connection.send(new ClientboundPlayerPositionPacket(getX(), getY(), getZ(), getYRot(), getXRot()));
        if (changed) {
            CriteriaTriggers.CHANGED_DIMENSION.trigger(this, from, to.dimension());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, to.dimension()));
        }
        return true;
    }
}
