/** Stand-in for Cobblemon's BedrockActiveAnimation: a Bedrock animation running on a state, from a start time. */
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;

public class BedrockActiveAnimation implements ActiveAnimation {
    private final BedrockAnimation animation;
    private float startedSeconds = -1F;

    public BedrockActiveAnimation(BedrockAnimation animation) {
        this.animation = animation;
    }

    public BedrockAnimation getAnimation() { return animation; }
    public float getStartedSeconds() { return startedSeconds; }
    public void setStartedSeconds(float startedSeconds) { this.startedSeconds = startedSeconds; }
}
