package dev.alrarex.usum;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import net.minecraft.world.entity.Entity;

/** Screen shake around the battlers, sent to nearby players. {@code delay} holds
    the shake back before it begins. */
public class CameraShakeKeyframe implements ActionEffectKeyframe {

    public static final String TYPE = "horizons_movefx:camera_shake";

    /** Seconds to wait before the shake begins. */
    public float delay = 0f;
    /** How long the shake lasts once it begins, in seconds */
    public float duration = 0.5f;
    /** Amplitude at the start. */
    public float from = 5f;
    /** Amplitude at the end. */
    public float to = 5f;
    /** Shake frequency. */
    public float rate = 10f;

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        // Nothing is sent when there is no battler or when duration is zero, negative or NaN.
        // centre() would divide by zero on an empty list.
        List<Entity> battlers = MoveFx.battlers(context);
        if (!battlers.isEmpty() && duration > 0f) {
            // Negative delay, amplitudes and rate are raised to zero here. Duration needs no
            // clamp, since only positive values pass the check above.
            MoveFx.sendNear(battlers, new CameraShakePayload(MoveFx.centre(battlers),
                    Math.max(0f, delay), duration, Math.max(0f, from), Math.max(0f, to), Math.max(0f, rate)));
        }
        return CompletableFuture.completedFuture(Unit.INSTANCE);
    }
}
