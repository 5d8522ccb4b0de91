/*
 * Carries ride progress and an x/y offset as a custom packet, written by a composite codec as one
 * double followed by two floats.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Ride state: progress along the ride and the offset {@code offX}/{@code offY}.
 */
public record RideStatePayload(double progress, float offX, float offY) implements CustomPacketPayload {

    public static final Type<RideStatePayload> TYPE = new Type<>(Wormholes.id("ride_state"));

    /**
     * The byte layout matches RideFollowPayload exactly, so a packet can only be told apart by
     * TYPE. Changing one layout does not change the other.
     */
    public static final StreamCodec<ByteBuf, RideStatePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, RideStatePayload::progress,
                    ByteBufCodecs.FLOAT, RideStatePayload::offX,
                    ByteBufCodecs.FLOAT, RideStatePayload::offY,
                    RideStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
