/*
 * Network payload carrying a list of move names, encoded as a count-prefixed list of UTF-8 strings
 * under the mod's boss_ban identifier.
 */
package dev.alrarex.wormholes.boss;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BossBanPayload(List<String> moves) implements CustomPacketPayload {
    public static final Type<BossBanPayload> TYPE = new Type<>(Wormholes.id("boss_ban"));
    /**
     * Only the moves list is serialized; decoding rebuilds the record through its canonical
     * constructor.
     */
    public static final StreamCodec<ByteBuf, BossBanPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), BossBanPayload::moves, BossBanPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
