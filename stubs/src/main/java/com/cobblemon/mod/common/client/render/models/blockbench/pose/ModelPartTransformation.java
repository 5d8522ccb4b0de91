/** Stand-in for Cobblemon's ModelPartTransformation: a model part with a position and rotation, such as its rest pose. */
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

import net.minecraft.client.model.geom.ModelPart;

public class ModelPartTransformation {
    private final ModelPart modelPart;
    private final float[] position, rotation;

    public ModelPartTransformation(ModelPart modelPart) {
        this.modelPart = modelPart;
        this.position = new float[]{modelPart.x, modelPart.y, modelPart.z};
        this.rotation = new float[]{modelPart.xRot, modelPart.yRot, modelPart.zRot};
    }

    public ModelPart getModelPart() { return modelPart; }
    public float[] getPosition() { return position; }
    public float[] getRotation() { return rotation; }
}
