/** Stand-in for Cobblemon's BedrockAnimation: a loaded Bedrock animation, by name and length in seconds. */
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

public class BedrockAnimation {
    private final String name;
    private final double animationLength;

    public BedrockAnimation(String name, double animationLength) {
        this.name = name;
        this.animationLength = animationLength;
    }

    public String getName() { return name; }
    public double getAnimationLength() { return animationLength; }
}
