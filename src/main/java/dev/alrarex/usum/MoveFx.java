package dev.alrarex.usum;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.EntityProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.Packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Effect keyframes for the Ultra Sun move motion, registered under the
 * {@code horizons_movefx} namespace.
 *
 * <p>A keyframe runs on the server. To reach the players, it ships a packet to
 * the clients; the shake, for example, is a {@link CameraShakePayload}
 * handled on the client alone.
 */
public final class MoveFx {

    public static final String MOD_ID = "hyperspace_wormholes";

    /** Namespace of the keyframe types and payloads. */
    public static final String NAMESPACE = "horizons_movefx";

    /** How far a keyframe's client effects reach, in blocks. */
    public static final double RANGE = 48.0;

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(NAMESPACE, path);
    }

    /** Registers the payloads and the keyframe types. */
    public static void init(IEventBus modBus) {
        Packets.toClient(CameraShakePayload.TYPE, CameraShakePayload.CODEC);
        Packets.toClient(ModelMotionPayload.TYPE, ModelMotionPayload.CODEC);

        // The map keys are the TYPE strings the move data names the keyframes by.
        ActionEffectKeyframe.Companion.getTypes().put(CameraShakeKeyframe.TYPE, CameraShakeKeyframe.class);
        ActionEffectKeyframe.Companion.getTypes().put(TravelKeyframe.TYPE, TravelKeyframe.class);
        ActionEffectKeyframe.Companion.getTypes().put(UsumSoundKeyframe.TYPE, UsumSoundKeyframe.class);
        ActionEffectKeyframe.Companion.getTypes().put(StandInKeyframe.TYPE, StandInKeyframe.class);
        ActionEffectKeyframe.Companion.getTypes().put(ModelMotionKeyframe.TYPE, ModelMotionKeyframe.class);
    }

    /** The entities involved in an effect -- users and targets -- without duplicates. */
    static List<Entity> battlers(ActionEffectContext context) {
        // Provider order is kept, so the first entity found stays first. Duplicates are found by
        // equals, with a linear scan per entity.
        List<Entity> battlers = new ArrayList<>();
        for (Object provider : context.getProviders()) {
            if (!(provider instanceof EntityProvider)) continue;
            for (Entity entity : ((EntityProvider) provider).getEntities()) {
                if (!battlers.contains(entity)) battlers.add(entity);
            }
        }
        return battlers;
    }

    /** The battlers' average position. */
    static Vec3 centre(List<Entity> battlers) {
        // The list must not be empty, because size 0 makes the scale 1/0 and the centre NaN.
        // Example: battlers at x=0 and x=10 give x=5.
        Vec3 sum = Vec3.ZERO;
        for (Entity entity : battlers) sum = sum.add(entity.position());
        return sum.scale(1.0 / battlers.size());
    }

    /** Sends a payload to every player close enough, and allowed, to see the battle. */
    static void sendNear(List<Entity> battlers, CustomPacketPayload payload) {
        if (battlers.isEmpty()) return;
        // Players come from the first battler's level only. Off a server level, nothing is sent.
        if (!(battlers.getFirst().level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            // A player who may not see a battling Pokémon does not feel the cinematic either.
            if (battlers.stream().anyMatch(b -> b instanceof PokemonEntity && !b.broadcastToPlayer(player))) {
                continue;
            }
            boolean near = false;
            for (Entity entity : battlers) {
                // Squared distances avoid a square root, so 48 blocks compares against 2304. A
                // player in range of any one battler in this level receives the payload; one
                // exactly 48 blocks away does not.
                if (entity.level() == level && player.distanceToSqr(entity) < RANGE * RANGE) {
                    near = true;
                    break;
                }
            }
            if (near) PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
