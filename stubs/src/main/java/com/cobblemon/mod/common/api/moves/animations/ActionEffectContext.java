/** Stand-in for Cobblemon's ActionEffectContext: the state one run of an action effect shares between keyframes. */
package com.cobblemon.mod.common.api.moves.animations;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import java.util.List;
import java.util.Set;
import net.minecraft.world.level.Level;

public class ActionEffectContext {
    private final ActionEffectTimeline actionEffect;
    private final Set<String> holds;
    private final List<Object> providers;
    private final MoLangRuntime runtime;
    private final boolean canBeInterrupted;
    private boolean interrupted;
    private final List<ActionEffectKeyframe> currentKeyframes;
    private final Level level;

    public ActionEffectContext(ActionEffectTimeline actionEffect, Set<String> holds, List<Object> providers, MoLangRuntime runtime,
                               boolean canBeInterrupted, boolean interrupted, List<ActionEffectKeyframe> currentKeyframes, Level level) {
        this.actionEffect = actionEffect;
        this.holds = holds;
        this.providers = providers;
        this.runtime = runtime;
        this.canBeInterrupted = canBeInterrupted;
        this.interrupted = interrupted;
        this.currentKeyframes = currentKeyframes;
        this.level = level;
    }

    public ActionEffectTimeline getActionEffect() { return actionEffect; }
    public Set<String> getHolds() { return holds; }
    public List<Object> getProviders() { return providers; }
    public MoLangRuntime getRuntime() { return runtime; }
    public boolean getCanBeInterrupted() { return canBeInterrupted; }
    public boolean getInterrupted() { return interrupted; }
    public void setInterrupted(boolean interrupted) { this.interrupted = interrupted; }
    public List<ActionEffectKeyframe> getCurrentKeyframes() { return currentKeyframes; }
    public Level getLevel() { return level; }
}
