package dev.alrarex.usum;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

/**
 * Plays its nested keyframes only when no Ultra Sun sounds are available, as a
 * stand-in for them. When the sounds are present, this does nothing.
 */
public class StandInKeyframe implements ActionEffectKeyframe {

    public static final String TYPE = "horizons_movefx:stand_in";

    /** The keyframes played in place of the Ultra Sun sounds. */
    public List<ActionEffectKeyframe> keyframes = List.of();

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        // Sounds are checked first: when Ultra Sun sounds are present, the nested keyframes never
        // run. A null or empty list finishes at once.
        if (UsumSounds.available() || keyframes == null || keyframes.isEmpty()) {
            return CompletableFuture.completedFuture(Unit.INSTANCE);
        }
        // Completes once the nested keyframes have run.
        CompletableFuture<Unit> done = new CompletableFuture<>();
        // Returning this future, not a completed one, holds the outer timeline until the nested
        // keyframes finish.
        context.getActionEffect().chainKeyframes(context, keyframes.iterator(), done);
        return done;
    }
}
