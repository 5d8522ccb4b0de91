package dev.alrarex.hyperspace.mixin;

import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.hyperspace.HoopaClip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Per-entity clip around every Pokémon render: {@link HoopaClip} is set up for the entity and the
 * camera position, the buffers are wrapped by it, and the clip state is always cleared afterwards.
 */
@Mixin(value = PokemonRenderer.class, remap = false)
public abstract class PokemonRendererClipMixin {

    /**
     * Wraps the whole render, so begin and end bracket each entity's render exactly once.
     */
    @WrapMethod(method = "render")
    private void hyperspace_wormholes$clip(PokemonEntity entity, float yaw, float partialTick,
                                            PoseStack pose, MultiBufferSource buffers, int light,
                                            Operation<Void> original) {
        // The camera position is read at render time, before the original render starts.
        HoopaClip.begin(entity, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        // The original render gets the wrapped buffers. The finally block clears the clip even if
        // rendering throws, so it cannot carry into the next entity.
        try { original.call(entity, yaw, partialTick, pose, HoopaClip.wrap(buffers), light); }
        finally { HoopaClip.end(); }
    }
}
