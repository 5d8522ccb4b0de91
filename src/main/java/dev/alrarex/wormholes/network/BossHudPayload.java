/*
 * Carries one boss's HUD snapshot as a custom packet payload, written field by field in a fixed
 * order by CODEC and read back in that same order into a new record. The stage counts travel as a
 * map of UTF-8 keys to var-int values and are rebuilt into a HashMap on decode.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Boss HUD state for one entity: name, level, health, per-stage counts, visibility and a status label.
 */
public record BossHudPayload(int entityId, String name, int level, float hp,
                             Map<String, Integer> stages, boolean shown, String status) implements CustomPacketPayload {

    public static final Type<BossHudPayload> TYPE = new Type<>(Wormholes.id("boss_hud"));

    /**
     * The map is written as a var-int size followed by each key as a UTF-8 string and each count
     * as a var-int. Decoding always builds a fresh HashMap, so the receiver gets a mutable map
     * whatever map type was sent.
     */
    private static final StreamCodec<ByteBuf, Map<String, Integer>> STAGES =
            ByteBufCodecs.<ByteBuf, String, Integer, Map<String, Integer>>map(
                    HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT);

    /**
     * The encoder and decoder must list the seven fields in the same order: entity id, name,
     * level, hp, stages, shown, status. The decoder relies on Java evaluating constructor
     * arguments left to right, so reordering either side alone misreads every later field.
     */
    public static final StreamCodec<ByteBuf, BossHudPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {ByteBufCodecs.VAR_INT.encode(buf, p.entityId);  ByteBufCodecs.STRING_UTF8.encode(buf, p.name);  ByteBufCodecs.VAR_INT.encode(buf, p.level);  ByteBufCodecs.FLOAT.encode(buf, p.hp);  STAGES.encode(buf, p.stages);  ByteBufCodecs.BOOL.encode(buf, p.shown);  ByteBufCodecs.STRING_UTF8.encode(buf, p.status);},
                    buf -> new BossHudPayload(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.FLOAT.decode(buf), STAGES.decode(buf), ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
