package dev.alrarex.wormholes.network;

import dev.alrarex.wormholes.Wormholes;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Boss transition timing: durations of the flash, close, hold and open phases, plus the {@code ui} tick value.
 */
public record BossTransitionPayload(boolean vertical, int flash, int close, int hold, int open, int ui)
        implements CustomPacketPayload {

    public static final Type<BossTransitionPayload> TYPE = new Type<>(Wormholes.id("boss_transition"));

    /**
     * composite writes the fields in the listed order, and that order must match the constructor
     * parameters. Adding a field means changing both.
     */
    public static final StreamCodec<ByteBuf, BossTransitionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, BossTransitionPayload::vertical,
                    ByteBufCodecs.VAR_INT, BossTransitionPayload::flash,
                    ByteBufCodecs.VAR_INT, BossTransitionPayload::close,
                    ByteBufCodecs.VAR_INT, BossTransitionPayload::hold,
                    ByteBufCodecs.VAR_INT, BossTransitionPayload::open,
                    ByteBufCodecs.VAR_INT, BossTransitionPayload::ui,
                    BossTransitionPayload::new);

    /** Ticks until fully black: the flash plus the close phase. */
    public int black() {
        // Example: flash 4 and close 6 give fully black at tick 10.
        return flash + close;
    }

    /** Total length of all four phases in ticks. */
    public int length() {
        // Example: flash 4, close 6, hold 20 and open 6 give 36. ui is not counted.
        return flash + close + hold + open;
    }

    /** A copy with {@code ui} replaced. */
    public BossTransitionPayload hidingUi(int ui) {
        // Only ui changes. vertical and the phase durations carry over, so black() and length()
        // stay the same.
        return new BossTransitionPayload(vertical, flash, close, hold, open, ui);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
