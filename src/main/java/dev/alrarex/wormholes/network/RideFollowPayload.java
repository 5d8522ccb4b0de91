/*
 * Carries the ride progress and an x/y offset as a custom packet, encoded by a composite codec as
 * one double followed by two floats.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Ride pose for following: progress along the ride and the offset {@code offX}/{@code offY}.
 */
public record RideFollowPayload(double progress, float offX, float offY) implements CustomPacketPayload {

    public static final Type<RideFollowPayload> TYPE = new Type<>(Wormholes.id("ride_follow"));

    /**
     * The wire layout is 16 bytes (8 + 4 + 4) and is identical to RideStatePayload's. Only TYPE
     * keeps the two apart, so their ids must stay distinct.
     */
    public static final StreamCodec<ByteBuf, RideFollowPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, RideFollowPayload::progress,
                    ByteBufCodecs.FLOAT, RideFollowPayload::offX,
                    ByteBufCodecs.FLOAT, RideFollowPayload::offY,
                    RideFollowPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
