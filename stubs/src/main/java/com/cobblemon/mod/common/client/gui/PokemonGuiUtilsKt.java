/** Stand-in for Cobblemon's PokemonGuiUtils top-level functions: poses a species model for a GUI profile (nothing is drawn). */
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.entity.PoseType;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.resources.ResourceLocation;
import org.joml.Quaternionf;

public final class PokemonGuiUtilsKt {
    private PokemonGuiUtilsKt() {}

    public static void drawProfilePokemon(ResourceLocation species, PoseStack matrixStack, Quaternionf rotation, PoseType poseType, PosableState state,
                                          float partialTicks, float scale, ProfileTransformType transformType, boolean applyProfileTransform,
                                          boolean applyBaseScale, float r, float g, float b, float a, float headYaw, float headPitch, int light) {
        if (!VaryingModelRepository.INSTANCE.getVariations().containsKey(species)) return;
        PosableModel model = VaryingModelRepository.INSTANCE.getPoser(species, state);
        state.updatePartialTicks(partialTicks);
        // Only poses the model and draws nothing, ignoring the rotation, scale, colour, light and
        // transform arguments, unlike Cobblemon, which renders the model in the GUI.
        model.applyAnimations(null, state, 0F, 0F, 0F, headYaw, headPitch);
    }
}
