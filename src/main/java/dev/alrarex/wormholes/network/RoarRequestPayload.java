/*
 * Defines a custom packet payload that carries one boolean and is identified by the roar_request
 * id.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A request to roar, sent with a single {@code waystones} flag.
 */
public record RoarRequestPayload(boolean waystones) implements CustomPacketPayload {
    public static final Type<RoarRequestPayload> TYPE =
            new Type<>(Wormholes.id("roar_request"));

    /**
     * The boolean codec is mapped both ways, so the whole payload is written and read as a single
     * boolean.
     */
    public static final StreamCodec<ByteBuf, RoarRequestPayload> CODEC =
            ByteBufCodecs.BOOL.map(RoarRequestPayload::new, RoarRequestPayload::waystones);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
