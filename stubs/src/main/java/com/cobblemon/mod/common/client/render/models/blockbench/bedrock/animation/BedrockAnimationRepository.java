/** Stand-in for Cobblemon's BedrockAnimationRepository: loaded Bedrock animations by file group and name. */
package com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation;

import java.util.HashMap;
import java.util.Map;

public final class BedrockAnimationRepository {
    public static final BedrockAnimationRepository INSTANCE = new BedrockAnimationRepository();
    private final Map<String, Map<String, BedrockAnimation>> animationGroups = new HashMap<>();

    private BedrockAnimationRepository() {}

    public Map<String, Map<String, BedrockAnimation>> getAnimationGroups() { return animationGroups; }

    public BedrockAnimation getAnimationOrNull(String fileName, String animationName) {
        Map<String, BedrockAnimation> group = animationGroups.get(fileName);
        return group == null ? null : group.get(animationName);
    }
}
