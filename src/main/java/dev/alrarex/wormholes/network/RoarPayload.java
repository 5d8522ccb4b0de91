/*
 * Names the entity that roars, as a custom packet whose body is one var-int id.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A roar of {@code entityId}.
 */
public record RoarPayload(int entityId) implements CustomPacketPayload {

    public static final Type<RoarPayload> TYPE = new Type<>(Wormholes.id("roar"));

    /**
     * The composite codec pairs the entityId accessor with the constructor, so encode and decode
     * stay symmetric.
     */
    public static final StreamCodec<ByteBuf, RoarPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, RoarPayload::entityId, RoarPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
