/*
 * A network payload carrying one camera position, a point to look at and a field of view, sent
 * under the miniboss_camera type id. CODEC writes the seven values in a fixed order and reads them
 * back in that same order. type() returns TYPE so the payload is matched with that id.
 */
package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A fixed battle-camera shot for a staged miniboss fight: the camera at {@code x, y, z}, looking at
 * {@code lookX, lookY, lookZ}, with a field of view of {@code fov} degrees.
 */
public record MinibossCameraPayload(double x, double y, double z, double lookX, double lookY, double lookZ,
                                    float fov) implements CustomPacketPayload {

    public static final Type<MinibossCameraPayload> TYPE = new Type<>(Wormholes.id("miniboss_camera"));

    /**
     * Field order is the wire format: six raw doubles, then the float. Seven fields are more than
     * composite takes, so it is written out.
     */
    public static final StreamCodec<ByteBuf, MinibossCameraPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {ByteBufCodecs.DOUBLE.encode(buf, p.x);
                        ByteBufCodecs.DOUBLE.encode(buf, p.y);
                        ByteBufCodecs.DOUBLE.encode(buf, p.z);
                        ByteBufCodecs.DOUBLE.encode(buf, p.lookX);
                        ByteBufCodecs.DOUBLE.encode(buf, p.lookY);
                        ByteBufCodecs.DOUBLE.encode(buf, p.lookZ);
                        // The decoder reads in the same order. Java evaluates constructor
                        // arguments left to right, so the six DOUBLE.decode calls fill x, y, z,
                        // lookX, lookY and lookZ in turn. At 8 bytes per double and 4 for the
                        // float, each payload is 52 bytes.
                        ByteBufCodecs.FLOAT.encode(buf, p.fov);},
                    buf -> new MinibossCameraPayload(ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.FLOAT.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
