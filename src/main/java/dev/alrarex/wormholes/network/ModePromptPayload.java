/*
 * Signals a mode prompt that carries no data: the payload is empty on the wire and only its TYPE
 * identifies it.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Asks the player to pick a mode. */
public record ModePromptPayload() implements CustomPacketPayload {

    public static final ModePromptPayload INSTANCE = new ModePromptPayload();

    public static final Type<ModePromptPayload> TYPE = new Type<>(Wormholes.id("mode_prompt"));

    /**
     * The unit codec writes nothing and always decodes to the shared INSTANCE, so every received
     * prompt is that same object.
     */
    public static final StreamCodec<ByteBuf, ModePromptPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
