/*
 * This brackets every Pokémon render call. ModelMotion.begin receives the entity, partial tick and
 * pose stack at the start of render. ModelMotion.end receives the same pose stack when render
 * returns.
 */
package dev.alrarex.usum.mixin;

import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.usum.client.ModelMotion;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PokemonRenderer.class, remap = false)
public abstract class ModelMotionMixin {

    /**
     * HEAD runs before the renderer touches the pose stack.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void horizons_movefx$motionStart(
            PokemonEntity entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            CallbackInfo ci) {
        ModelMotion.begin(entity, partialTicks, poseStack);
    }

    /**
     * RETURN injects at each return instruction, so end runs on every normal exit; an exception
     * inside render would skip it.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void horizons_movefx$motionEnd(
            PokemonEntity entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            CallbackInfo ci) {
        ModelMotion.end(poseStack);
    }
}
