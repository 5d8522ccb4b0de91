/** Stand-in for Cobblemon's VaryingRenderableResolver: the model of one species (or other posable), set up on first use. */
package com.cobblemon.mod.common.client.render;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import net.minecraft.resources.ResourceLocation;

public class VaryingRenderableResolver {
    private final ResourceLocation name;
    private final PosableModel model;
    private boolean initialized;

    public VaryingRenderableResolver(ResourceLocation name, PosableModel model) {
        this.name = name;
        this.model = model;
    }

    public ResourceLocation getName() { return name; }

    public PosableModel getPoser(PosableState state) {
        if (!initialized) {
            model.initializeLocatorAccess();
            initialized = true;
        }
        state.setCurrentModel(model);
        return model;
    }
}
