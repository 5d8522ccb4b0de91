/*
 * Reports that a rider's emerge has finished, as an empty custom packet that only TYPE
 * distinguishes.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Signals that the rider emerge has finished. */
public record RiderEmergeDonePayload() implements CustomPacketPayload {

    public static final RiderEmergeDonePayload INSTANCE = new RiderEmergeDonePayload();

    public static final Type<RiderEmergeDonePayload> TYPE = new Type<>(Wormholes.id("rider_emerge_done"));

    /**
     * The unit codec encodes zero bytes and decodes to the shared INSTANCE, so every decoded value
     * is that one object.
     */
    public static final StreamCodec<ByteBuf, RiderEmergeDonePayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
