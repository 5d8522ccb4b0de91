/*
 * Network payload carrying one UUID and one int; TYPE identifies it by the mod's boss_link id and
 * CODEC serialises it.
 */
package dev.alrarex.wormholes.boss;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Links a Pokemon's UUID to the entity id of the boss standing for it. */
public record BossLinkPayload(UUID pokemon, int entityId) implements CustomPacketPayload {

    public static final Type<BossLinkPayload> TYPE = new Type<>(Wormholes.id("boss_link"));

    /**
     * Writes the UUID first and then the entity id as a var-int; decoding reads in the same order,
     * so swapping the pairs changes the wire format.
     */
    public static final StreamCodec<ByteBuf, BossLinkPayload> CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC, BossLinkPayload::pokemon,
        ByteBufCodecs.VAR_INT, BossLinkPayload::entityId,
        BossLinkPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
