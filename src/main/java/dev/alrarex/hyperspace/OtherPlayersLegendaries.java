package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.Packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps each player blind to OTHER players' hyperspace bosses.
 *
 * Each client is told which boss entity ids belong to someone else, and treats
 * those as invisible. Entities are never removed.
 */
public class OtherPlayersLegendaries {

    /** The wire: boss entity ids the receiving player must treat as invisible. */
    public record Payload(List<Integer> ids) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(Hyperspace.id("hidden_bosses"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Payload::ids, Payload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client-side set of entity ids that must render as invisible. */
    public static final Set<Integer> hidden = ConcurrentHashMap.newKeySet();

    /** The last set we sent each player, so we only send on change. */
    private static final Map<UUID, List<Integer>> SENT = new HashMap<>();

    public static void register() {
        Packets.toClient(Payload.TYPE, Payload.CODEC);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                SENT.remove(e.getEntity().getUUID()));
    }

    /** Diff and send the right hide-set to each player in this level. */
    public static void sync(ServerLevel level) {
        // Every wild boss that has an owner.
        List<PokemonEntity> bosses = new ArrayList<>();
        // Bosses without an owner are never hidden from anyone.
        for (PokemonEntity entity : Spawns.wild(level)) {
            if (Spawns.isBoss(entity.getPokemon()) && Spawns.owner(entity.getPokemon()) != null) {
                bosses.add(entity);
            }
        }
        for (ServerPlayer player : level.players()) {
            // Skip clients that can't receive this payload.
            if (!player.connection.hasChannel(Payload.TYPE)) continue;
            List<Integer> ids = new ArrayList<>();
            for (PokemonEntity boss : bosses) {
                // Hide the bosses owned by someone else.
                if (!player.getUUID().equals(Spawns.owner(boss.getPokemon()))) ids.add(boss.getId());
            }
            // List equality is order-sensitive, so the same bosses in another order are sent
            // again. A first empty list differs from null, so it is still sent once.
            if (ids.equals(SENT.get(player.getUUID()))) continue;
            SENT.put(player.getUUID(), ids);
            PacketDistributor.sendToPlayer(player, new Payload(ids));
        }
    }

    /** True if this entity should render as invisible on this client. */
    public static boolean hides(Entity entity) {
        // The empty check comes first, so most entities are passed over without further checks.
        return !hidden.isEmpty()
                && entity.level().isClientSide()
                && entity.level().dimension().equals(Hyperspace.HYPERSPACE)
                && hidden.contains(entity.getId());
    }
}
