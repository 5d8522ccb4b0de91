/*
 * Defines a custom packet payload that names an entity by its integer id and carries a tick count,
 * identified by the ultra_burst id.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tells clients to play an ultra burst on an entity for a number of ticks. */
public record UltraBurstPayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<UltraBurstPayload> TYPE =
            new Type<>(Wormholes.id("ultra_burst"));

    /**
     * Entity id then ticks are written as variable-length ints and read back in that order into
     * the constructor; a value such as 20 takes one byte, while any negative value takes five.
     */
    public static final StreamCodec<ByteBuf, UltraBurstPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UltraBurstPayload::entityId,
            ByteBufCodecs.VAR_INT, UltraBurstPayload::ticks,
            UltraBurstPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
