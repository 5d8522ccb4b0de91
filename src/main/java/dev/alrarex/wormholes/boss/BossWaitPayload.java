/*
 * Network payload of a single int wait state, identified by the mod's boss_wait id and written by
 * CODEC as one var-int.
 */
package dev.alrarex.wormholes.boss;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries a boss wait state, such as NONE or PICKS. */
public record BossWaitPayload(int state) implements CustomPacketPayload {

    /**
     * The record never checks state against these codes; any int is sent.
     */
    public static final int NONE = 0;
    public static final int PICKS = 1;

    public static final Type<BossWaitPayload> TYPE = new Type<>(Wormholes.id("boss_wait"));

    /**
     * As var-ints, 0 and 1 each take one byte.
     */
    public static final StreamCodec<ByteBuf, BossWaitPayload> CODEC =
        StreamCodec.composite(ByteBufCodecs.VAR_INT, BossWaitPayload::state, BossWaitPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
