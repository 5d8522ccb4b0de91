/*
 * Describes a rider and its passengers emerging between two points, encoded by hand with
 * fixed-width Netty reads and writes instead of var-int codecs. The encoder writes the rider id, a
 * count and each passenger id, two vectors through writeVec, two tick counts and a flag. The
 * decoder mirrors that order through readIds and readVec, and readIds checks the count before
 * allocating.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * A rider and its passengers emerging from {@code mouth} to {@code landing}. Written with plain ints, doubles and a
 * length-prefixed id list.
 */
public record RiderEmergePayload(int riderId, List<Integer> passengerIds, Vec3 mouth, Vec3 landing, int emergeTicks,
                                 int settleTicks, boolean airborne) implements CustomPacketPayload {

    public static final Type<RiderEmergePayload> TYPE = new Type<>(Wormholes.id("rider_emerge"));

    /**
     * Every int here takes four bytes, so this layout does not follow the var-int encoding the
     * other payloads use.
     */
    public static final StreamCodec<ByteBuf, RiderEmergePayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {buf.writeInt(p.riderId);
                        buf.writeInt(p.passengerIds.size());
                        for (int id : p.passengerIds) buf.writeInt(id);
                        writeVec(buf, p.mouth);
                        writeVec(buf, p.landing);
                        buf.writeInt(p.emergeTicks);
                        buf.writeInt(p.settleTicks);
                        buf.writeBoolean(p.airborne);},
                    buf -> new RiderEmergePayload(buf.readInt(), readIds(buf), readVec(buf), readVec(buf), buf.readInt(), buf.readInt(), buf.readBoolean()));

    private static void writeVec(ByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static List<Integer> readIds(ByteBuf buf) {
        int n = buf.readInt();
        // Rejects a negative count or one larger than the remaining bytes could hold, so a bad
        // length cannot force a huge ArrayList allocation. For example, with 40 readable bytes the
        // bound is 40 / 4 = 10.
        if (n < 0 || n > buf.readableBytes() / Integer.BYTES) {
            throw new DecoderException("Invalid passenger id count: " + n);
        }
        var ids = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) ids.add(buf.readInt());
        return ids;
    }

    /**
     * Reads x, y and z in the order writeVec wrote them, since Java evaluates the constructor
     * arguments left to right.
     */
    private static Vec3 readVec(ByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
