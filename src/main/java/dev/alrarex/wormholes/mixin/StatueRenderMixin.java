/*
 * Wraps the Cobblemon Pokémon renderer's render method so StatueMeshes gets the first try at every
 * Pokémon. Only when it declines does the unchanged render run with the real buffers.
 */
package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.render.pokemon.PokemonRenderer;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.alrarex.wormholes.client.StatueMeshes;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Statue Pokémon are drawn from {@link StatueMeshes}, which bakes what the usual render emits;
 * when it turns a Pokémon down, the usual render draws it.
 */
@Mixin(value = PokemonRenderer.class, remap = false)
public abstract class StatueRenderMixin {

    @WrapMethod(method = "render")
    private void hyperspace_wormholes$statue(PokemonEntity entity, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int light,
                                             Operation<Void> original) {
        // draw receives a callback that runs the original render into buffers it supplies, which
        // lets it capture the output. A false result means it turned the Pokémon down, so the
        // original draws into the caller's buffers.
        if (!StatueMeshes.draw(entity, pose, light, baked -> original.call(entity, yaw, partialTick, pose, baked, light))) {
            original.call(entity, yaw, partialTick, pose, buffers, light);
        }
    }
}
