/** Stand-in for Cobblemon's ActionEffectTimeline: keyframes played one after another. */
package com.cobblemon.mod.common.api.moves.animations;

import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import kotlin.Unit;

public class ActionEffectTimeline {
    private final List<ActionEffectKeyframe> timeline;

    public ActionEffectTimeline(List<ActionEffectKeyframe> timeline) {
        this.timeline = timeline;
    }

    public List<ActionEffectKeyframe> getTimeline() { return timeline; }

    public CompletableFuture<Unit> run(ActionEffectContext context) {
        CompletableFuture<Unit> done = new CompletableFuture<>();
        chainKeyframes(context, timeline.iterator(), done);
        return done;
    }

    public void chainKeyframes(ActionEffectContext context, Iterator<ActionEffectKeyframe> keyframes, CompletableFuture<Unit> future) {
        if (context.getInterrupted() || !keyframes.hasNext()) {
            future.complete(Unit.INSTANCE);
            return;
        }
        ActionEffectKeyframe keyframe = keyframes.next();
        context.getCurrentKeyframes().add(keyframe);
        keyframe.play(context).whenComplete((unit, error) -> {
            context.getCurrentKeyframes().remove(keyframe);
            if (error != null) future.completeExceptionally(error);
            else chainKeyframes(context, keyframes, future);
        });
    }
}
