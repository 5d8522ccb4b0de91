/** Stand-in for Cobblemon's VaryingModelRepository: the model resolvers of species and other posables by name. */
package com.cobblemon.mod.common.client.render.models.blockbench.repository;

import com.cobblemon.mod.common.client.render.VaryingRenderableResolver;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class VaryingModelRepository {
    public static final VaryingModelRepository INSTANCE = new VaryingModelRepository();
    private final Map<ResourceLocation, VaryingRenderableResolver> variations = new HashMap<>();

    public Map<ResourceLocation, VaryingRenderableResolver> getVariations() { return variations; }

    public PosableModel getPoser(ResourceLocation name, PosableState state) {
        VaryingRenderableResolver resolver = variations.get(name);
        if (resolver == null) throw new IllegalStateException("No model for " + name);
        return resolver.getPoser(state);
    }
}
