/*
 * Triggers the ride music with an empty custom packet payload that only TYPE identifies.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Signals that the ride music should play. */
public record RideMusicPayload() implements CustomPacketPayload {

    public static final RideMusicPayload INSTANCE = new RideMusicPayload();

    public static final Type<RideMusicPayload> TYPE = new Type<>(Wormholes.id("ride_music"));

    /**
     * Nothing is written on encode. Each decode returns the shared INSTANCE rather than a new
     * record.
     */
    public static final StreamCodec<ByteBuf, RideMusicPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
