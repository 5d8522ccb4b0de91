/*
 * Carries the chosen mode name as a custom packet payload whose whole body is one UTF-8 string.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The mode the player picked. */
public record ModeChoicePayload(String mode) implements CustomPacketPayload {

    public static final Type<ModeChoicePayload> TYPE = new Type<>(Wormholes.id("mode_choice"));

    /**
     * map converts between the string codec and the record, so the wire holds nothing beyond the
     * length-prefixed string itself.
     */
    public static final StreamCodec<ByteBuf, ModeChoicePayload> CODEC =
            ByteBufCodecs.STRING_UTF8.map(ModeChoicePayload::new, ModeChoicePayload::mode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
