/*
 * Describes a beam aimed from one entity's mouth at another entity, sent as a custom packet. VEC3
 * writes a vector as three doubles and is package-visible, so other payloads here reuse it. CODEC
 * writes two var-int ids, four vectors and a var-int tick count in declaration order, and reads
 * them back the same way.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Beam from {@code userId}'s mouth towards {@code targetId}, with the target's centre and feet positions and the
 * travel time in ticks.
 */
public record BurnsSkyPayload(int userId, int targetId, Vec3 mouth, Vec3 dir, Vec3 targetCentre, Vec3 targetFeet,
                              int travelTicks) implements CustomPacketPayload {

    public static final Type<BurnsSkyPayload> TYPE = new Type<>(Wormholes.id("burns_sky"));

    /**
     * Keeps full double precision, 24 bytes per vector. NecrozmaScenePayload also uses this codec
     * for its optional position.
     */
    static final StreamCodec<ByteBuf, Vec3> VEC3 = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3::x,
            ByteBufCodecs.DOUBLE, Vec3::y,
            ByteBufCodecs.DOUBLE, Vec3::z,
            Vec3::new);

    /**
     * The four vectors look the same on the wire, so swapping two writes would silently swap
     * mouth, dir, centre or feet without any decode error. The decoder's arguments run left to
     * right to match the write order.
     */
    public static final StreamCodec<ByteBuf, BurnsSkyPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {ByteBufCodecs.VAR_INT.encode(buf, p.userId);
                        ByteBufCodecs.VAR_INT.encode(buf, p.targetId);
                        VEC3.encode(buf, p.mouth);
                        VEC3.encode(buf, p.dir);
                        VEC3.encode(buf, p.targetCentre);
                        VEC3.encode(buf, p.targetFeet);
                        ByteBufCodecs.VAR_INT.encode(buf, p.travelTicks);},
                    buf -> new BurnsSkyPayload(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), VEC3.decode(buf), VEC3.decode(buf), VEC3.decode(buf), VEC3.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
