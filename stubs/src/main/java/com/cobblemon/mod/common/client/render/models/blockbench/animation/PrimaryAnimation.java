/** Stand-in for Cobblemon's PrimaryAnimation: the one animation that overrides a state's pose, with its weight curve and start time. */
package com.cobblemon.mod.common.client.render.models.blockbench.animation;

import java.util.Set;
import kotlin.jvm.functions.Function1;

public class PrimaryAnimation {
    private final ActiveAnimation animation;
    private final Function1<Float, Float> curve;
    private final Set<String> excludedLabels;
    private final boolean blend;
    private float started = -1F;

    public PrimaryAnimation(ActiveAnimation animation, Function1<Float, Float> curve, Set<String> excludedLabels, boolean blend) {
        this.animation = animation;
        this.curve = curve;
        this.excludedLabels = excludedLabels;
        this.blend = blend;
    }

    public ActiveAnimation getAnimation() { return animation; }
    public Function1<Float, Float> getCurve() { return curve; }
    public Set<String> getExcludedLabels() { return excludedLabels; }
    public boolean getBlend() { return blend; }
    public float getStarted() { return started; }
    public void setStarted(float started) { this.started = started; }
}
