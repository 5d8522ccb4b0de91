/*
 * Network payload of a single int count, identified by the mod's boss_slots id and serialised by
 * CODEC as one var-int.
 */
package dev.alrarex.wormholes.boss;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries a count of boss slots. */
public record BossSlotsPayload(int count) implements CustomPacketPayload {

    public static final Type<BossSlotsPayload> TYPE = new Type<>(Wormholes.id("boss_slots"));

    /**
     * As a var-int, any count from 0 to 127 takes one byte; both ends must use this codec.
     */
    public static final StreamCodec<ByteBuf, BossSlotsPayload> CODEC =
        StreamCodec.composite(ByteBufCodecs.VAR_INT, BossSlotsPayload::count, BossSlotsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
