/*
 * Every SYNC_EVERY server ticks, sync builds one list of Mark records from the live distortions
 * and sends it as a Marks payload to each player whose connection has the channel and whose last
 * sent list differs. SENT holds that last list per player, and logging out drops the entry, so a
 * returning player gets the list again.
 */
package dev.alrarex.hyperspace;

import dev.alrarex.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tells each client where every live distortion is, for the map icons.
 *
 * <p>Fading distortions, ones without a facing and ones that have ended are
 * not sent. A player is only sent the list again when it has changed.
 */
public final class MapDistortions {

    /** How often, in ticks, to check for changes. */
    private static final int SYNC_EVERY = 20;

    public record Mark(BlockPos pos, int stars, List<String> types) {
        /**
         * Fields go on the wire in the order pos, stars, types, with types as a list of UTF-8
         * strings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Mark> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Mark::pos,
                ByteBufCodecs.VAR_INT, Mark::stars,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), Mark::types,
                Mark::new);
    }

    public record Marks(List<Mark> marks) implements CustomPacketPayload {
        public static final Type<Marks> TYPE = new Type<>(Hyperspace.id("map_distortions"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Marks> CODEC = StreamCodec.composite(
                Mark.CODEC.apply(ByteBufCodecs.list()), Marks::marks, Marks::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Last list sent to each player. */
    private static final Map<UUID, List<Mark>> SENT = new HashMap<>();

    private MapDistortions() {}

    public static void register() {
        Packets.toClient(Marks.TYPE, Marks.CODEC);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> SENT.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // With SYNC_EVERY at 20, sync runs on server ticks 0, 20, 40 and so on.
            if (event.getServer().getTickCount() % SYNC_EVERY == 0) sync(event.getServer());
        });
    }

    private static void sync(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        List<Mark> marks = new ArrayList<>();
        for (Distortions.Distortion d : Distortions.all(server)) {
            // The overworld game time is the clock, so a distortion whose ends is 1000 is already
            // left out by a sync at time 1000.
            if (d.fading || d.facing == null || d.ends <= now) continue;
            // Copying the types keeps later changes to the distortion from altering a list already
            // stored in SENT.
            marks.add(new Mark(new BlockPos(d.x, d.y, d.z), d.stars, List.copyOf(d.types)));
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Record equality compares contents, so a freshly rebuilt but identical list counts as
            // unchanged. A player without the channel never gets an entry.
            if (!player.connection.hasChannel(Marks.TYPE) || marks.equals(SENT.get(player.getUUID()))) continue;
            SENT.put(player.getUUID(), marks);
            PacketDistributor.sendToPlayer(player, new Marks(marks));
        }
    }
}
