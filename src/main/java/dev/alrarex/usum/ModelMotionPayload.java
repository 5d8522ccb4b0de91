package dev.alrarex.usum;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: apply a model-motion channel to an entity's renderer. The keys
    arrive pre-resolved (index 10's relative run already multiplied out). Each key is
    {@value #STRIDE} floats. */
public record ModelMotionPayload(int entity, float delay, List<Float> keys) implements CustomPacketPayload {

    /** The per-key layout the client expects -- 10 floats. Kept as a plain run so the
        payload needs no nested codec. */
    public static final int STRIDE = 10;

    public static final Type<ModelMotionPayload> TYPE = new Type<>(MoveFx.id("model_motion"));

    /**
     * The list codec caps keys at 2560 floats, which is 256 keys of STRIDE floats, so a longer
     * keyframe does not fit in one payload. The entity travels as its network id.
     */
    public static final StreamCodec<ByteBuf, ModelMotionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ModelMotionPayload::entity,
            ByteBufCodecs.FLOAT, ModelMotionPayload::delay,
            ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(2560)), ModelMotionPayload::keys,
            ModelMotionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
