/*
 * Starts a ride on the receiver with everything it needs in one custom packet. The nested
 * WaystoneHole record has its own composite codec, which HOLES wraps into a list codec. CODEC
 * writes the seed as a var-long, the mount id, the waystone list, three flags, and the var-int
 * values only and onlyRings, then reads them back in that same order.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Starts a ride: seed, mount entity id, the waystone markers and ride options.
 */
public record RideStartPayload(
        long seed,
        int mount,
        List<WaystoneHole> waystones,
        boolean passenger,
        boolean gameColours,
        boolean legendaries,
        int only,
        int onlyRings
) implements CustomPacketPayload {

    public static final Type<RideStartPayload> TYPE = new Type<>(Wormholes.id("ride_start"));

    /**
     * list() writes a var-int count and then each entry through WaystoneHole.CODEC, so an empty
     * list costs one byte.
     */
    private static final StreamCodec<ByteBuf, List<WaystoneHole>> HOLES = WaystoneHole.CODEC.apply(ByteBufCodecs.list());

    /**
     * The three booleans sit side by side with nothing on the wire to tell them apart. The
     * decoder's left-to-right argument order must therefore match the writes exactly: passenger,
     * gameColours, legendaries.
     */
    public static final StreamCodec<ByteBuf, RideStartPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {ByteBufCodecs.VAR_LONG.encode(buf, p.seed);
                        ByteBufCodecs.VAR_INT.encode(buf, p.mount);
                        HOLES.encode(buf, p.waystones);
                        ByteBufCodecs.BOOL.encode(buf, p.passenger);
                        ByteBufCodecs.BOOL.encode(buf, p.gameColours);
                        ByteBufCodecs.BOOL.encode(buf, p.legendaries);
                        ByteBufCodecs.VAR_INT.encode(buf, p.only);
                        ByteBufCodecs.VAR_INT.encode(buf, p.onlyRings);},
                    buf -> new RideStartPayload(ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), HOLES.decode(buf), ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));

    /**
     * A waystone marker: its distance, map offset {@code x}/{@code y}, a type id and a display name.
     */
    public record WaystoneHole(double distance, float x, float y, int type, String name) {

        /**
         * Each marker takes 8 bytes for distance, 4 each for x and y, a var-int type and a
         * length-prefixed UTF-8 name, written in that order.
         */
        public static final StreamCodec<ByteBuf, WaystoneHole> CODEC = StreamCodec.composite(
                ByteBufCodecs.DOUBLE, WaystoneHole::distance,
                ByteBufCodecs.FLOAT, WaystoneHole::x,
                ByteBufCodecs.FLOAT, WaystoneHole::y,
                ByteBufCodecs.VAR_INT, WaystoneHole::type,
                ByteBufCodecs.STRING_UTF8, WaystoneHole::name,
                WaystoneHole::new);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
