/** Stand-in for Cobblemon's ActionEffects: the action effect timelines by id. */
package com.cobblemon.mod.common.api.moves.animations;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class ActionEffects {
    public static final ActionEffects INSTANCE = new ActionEffects();
    /**
     * Nothing here fills this map; Cobblemon loads it from data packs.
     */
    private final Map<ResourceLocation, ActionEffectTimeline> actionEffects = new HashMap<>();

    private ActionEffects() {}

    public Map<ResourceLocation, ActionEffectTimeline> getActionEffects() { return actionEffects; }
}
