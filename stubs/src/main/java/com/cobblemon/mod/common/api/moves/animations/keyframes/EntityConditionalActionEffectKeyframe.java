/** Stand-in for Cobblemon's EntityConditionalActionEffectKeyframe: a keyframe that acts only on entities its condition accepts. */
package com.cobblemon.mod.common.api.moves.animations.keyframes;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.bedrockk.molang.runtime.struct.VariableStruct;
import com.bedrockk.molang.runtime.value.DoubleValue;
import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import net.minecraft.world.entity.Entity;

public interface EntityConditionalActionEffectKeyframe {
    ExpressionLike getEntityCondition();

    default boolean test(ActionEffectContext context, Entity entity, boolean isUser) {
        MoLangRuntime runtime = context.getRuntime();
        VariableStruct struct = new VariableStruct();
        // This stub never uses the entity argument, while Cobblemon exposes the entity itself to
        // the condition.
        struct.set("is_user", new DoubleValue(isUser ? 1.0 : 0.0));
        runtime.getEnvironment().query.addFunction("entity", params -> struct);
        return getEntityCondition().resolveBoolean(runtime);
    }
}
