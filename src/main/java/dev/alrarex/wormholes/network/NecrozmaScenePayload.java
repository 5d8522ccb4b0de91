/*
 * Describes a scene for one entity as a custom packet with an optional position. CODEC writes
 * kind, entity id and tick count as var-ints, then a flag saying whether a position follows. Only
 * when the flag is set are the position (through BurnsSkyPayload.VEC3) and the yaw written.
 * Decoding reads the same flag and, when it is false, uses the three-argument constructor, which
 * sets a null position and a zero yaw.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A Necrozma scene of the given {@code kind} ({@link #POWER_UP} or {@link #DEFEAT}) for an entity, lasting
 * {@code ticks}. {@code at} and {@code yaw} are only sent when {@code at} is set.
 */
public record NecrozmaScenePayload(int kind, int entityId, int ticks, @Nullable Vec3 at,
                                   float yaw) implements CustomPacketPayload {

    /**
     * These are the values for kind. The codec sends kind as any var-int and does not check it
     * against them.
     */
    public static final int POWER_UP = 0;
    public static final int DEFEAT = 1;

    public static final Type<NecrozmaScenePayload> TYPE = new Type<>(Wormholes.id("necrozma_scene"));

    public static final StreamCodec<ByteBuf, NecrozmaScenePayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.kind);
                ByteBufCodecs.VAR_INT.encode(buf, p.entityId);
                ByteBufCodecs.VAR_INT.encode(buf, p.ticks);
                // The flag must come before the optional fields so the decoder knows whether to
                // read them. A payload with a null position spends one byte here instead of 28.
                ByteBufCodecs.BOOL.encode(buf, p.at != null);
                if (p.at != null) {
                    BurnsSkyPayload.VEC3.encode(buf, p.at);
                    ByteBufCodecs.FLOAT.encode(buf, p.yaw);
                }
            },
            buf -> {
                int kind = ByteBufCodecs.VAR_INT.decode(buf);
                int entityId = ByteBufCodecs.VAR_INT.decode(buf);
                int ticks = ByteBufCodecs.VAR_INT.decode(buf);
                // A false flag ends the read here, so yaw arrives as 0 whatever the sender held.
                // The yaw only survives the trip together with a position.
                if (!ByteBufCodecs.BOOL.decode(buf)) {
                    return new NecrozmaScenePayload(kind, entityId, ticks);
                }
                // The position is read before the yaw, matching the write order.
                var at = BurnsSkyPayload.VEC3.decode(buf);
                return new NecrozmaScenePayload(kind, entityId, ticks, at, ByteBufCodecs.FLOAT.decode(buf));
            });

    /** A scene without a position. */
    public NecrozmaScenePayload(int kind, int entityId, int ticks) {
        this(kind, entityId, ticks, null, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Overrides the record accessor to carry the Nullable mark, so callers must check for null
     * before using the position.
     */
    @Nullable
    public Vec3 at() {
        return at;
    }
}
