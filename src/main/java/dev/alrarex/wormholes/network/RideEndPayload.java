/*
 * Signals the end of a ride as an empty custom packet. The receiver tells it apart from other
 * payloads only by TYPE.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Signals that the ride ended. */
public record RideEndPayload() implements CustomPacketPayload {

    public static final RideEndPayload INSTANCE = new RideEndPayload();

    public static final Type<RideEndPayload> TYPE = new Type<>(Wormholes.id("ride_end"));

    /**
     * The unit codec writes no bytes and returns INSTANCE on each decode.
     */
    public static final StreamCodec<ByteBuf, RideEndPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
