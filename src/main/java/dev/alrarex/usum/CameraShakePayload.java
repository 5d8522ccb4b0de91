/*
 * A record that carries one camera shake from server to client: where it centres, how long it
 * waits and lasts, and its start amplitude, end amplitude and frequency. CODEC writes these in
 * record order and rebuilds the record from them.
 */
package dev.alrarex.usum;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Server -> client: shake the local player's camera around {@code centre}.
    <p>
    {@code delay} holds the shake for that many seconds before {@code duration}
    of shaking begins. */
public record CameraShakePayload(Vec3 centre, float delay, float duration,
                                 float from, float to, float rate) implements CustomPacketPayload {

    public static final Type<CameraShakePayload> TYPE = new Type<>(MoveFx.id("camera_shake"));

    /**
     * Writes x, y and z as three doubles (24 bytes) and reads them back into a new Vec3.
     */
    private static final StreamCodec<ByteBuf, Vec3> VEC3 = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3::x,
            ByteBufCodecs.DOUBLE, Vec3::y,
            ByteBufCodecs.DOUBLE, Vec3::z,
            (x, y, z) -> new Vec3(x, y, z));

    /**
     * The order here sets the byte order on the wire, so both sides must agree. Each payload is 24
     * bytes of centre plus five 4-byte floats, 44 bytes in all.
     */
    public static final StreamCodec<ByteBuf, CameraShakePayload> CODEC = StreamCodec.composite(
            VEC3, CameraShakePayload::centre,
            ByteBufCodecs.FLOAT, CameraShakePayload::delay,
            ByteBufCodecs.FLOAT, CameraShakePayload::duration,
            ByteBufCodecs.FLOAT, CameraShakePayload::from,
            ByteBufCodecs.FLOAT, CameraShakePayload::to,
            ByteBufCodecs.FLOAT, CameraShakePayload::rate,
            CameraShakePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
