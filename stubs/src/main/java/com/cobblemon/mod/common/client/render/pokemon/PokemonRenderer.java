/** Stand-in for Cobblemon's PokemonRenderer: renders Pokémon entities (nothing is drawn here). */
package com.cobblemon.mod.common.client.render.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;

public class PokemonRenderer {
    /**
     * Draws nothing in this stub, unlike Cobblemon, which renders the Pokémon.
     */
    public void render(PokemonEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {}
}
