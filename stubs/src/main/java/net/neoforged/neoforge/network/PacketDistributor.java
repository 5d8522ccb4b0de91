/** Stand-in for NeoForge's PacketDistributor: encodes payloads with their registered codec and hands the decoded copy to the other side in this process. */
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Channel;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Works only inside a singleplayer game: with no client player or no integrated server, every
     * payload is dropped. NeoForge instead writes them to the client's connection to any server.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (mc.player == null || server == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) return;
        for (CustomPacketPayload p : all(payload, payloads)) deliver(PayloadRegistrar.TO_SERVER.get(p.type().id()), p, sender, sender.registryAccess());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player client = Minecraft.getInstance().player;
        // Only the singleplayer client's own player has a client here; payloads for other players go nowhere.
        if (client == null || !client.getUUID().equals(player.getUUID())) return;
        for (CustomPacketPayload p : all(payload, payloads)) deliver(PayloadRegistrar.TO_CLIENT.get(p.type().id()), p, client, player.registryAccess());
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Goes to every player in the entity's level except the entity itself, not only to the
        // players within tracking range as in NeoForge.
        for (ServerPlayer player : new ArrayList<>(level.players())) if (player != entity) sendToPlayer(player, payload, payloads);
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> all = new ArrayList<>(List.of(payloads));
        all.add(0, payload);
        return all;
    }

    /** Encodes the payload, decodes it again and gives the copy to the receiving side's handler; unregistered types are dropped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Channel channel, CustomPacketPayload payload, Player receiver, RegistryAccess registries) {
        if (channel == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            channel.codec().encode(buf, payload);
            CustomPacketPayload copy = (CustomPacketPayload) channel.codec().decode(buf);
            if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            channel.handler().handle(copy, () -> receiver);
        } finally {
            buf.release();
        }
    }
}
