/*
 * Defines a custom packet payload that carries only a tick count, identified by the warp_flash id.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Tells clients to show the warp flash for a number of ticks.
 */
public record WarpFlashPayload(int ticks) implements CustomPacketPayload {
    public static final Type<WarpFlashPayload> TYPE =
            new Type<>(Wormholes.id("warp_flash"));

    /**
     * With one field, the payload is just the tick count as a variable-length int; 40, for
     * example, encodes in one byte.
     */
    public static final StreamCodec<ByteBuf, WarpFlashPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WarpFlashPayload::ticks,
            WarpFlashPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
