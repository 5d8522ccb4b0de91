/*
 * Names the entity whose beam should stop, encoded as a single var-int id by a composite codec and
 * tagged with TYPE.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Stops the beam of {@code userId}.
 */
public record BurnsSkyStopPayload(int userId) implements CustomPacketPayload {

    public static final Type<BurnsSkyStopPayload> TYPE = new Type<>(Wormholes.id("burns_sky_stop"));

    /**
     * The var-int takes one byte for ids 0 to 127 and up to five bytes for larger or negative ids.
     */
    public static final StreamCodec<ByteBuf, BurnsSkyStopPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, BurnsSkyStopPayload::userId, BurnsSkyStopPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
