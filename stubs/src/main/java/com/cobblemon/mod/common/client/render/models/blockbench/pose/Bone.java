/** Stand-in for Cobblemon's Bone: a node of a posable model with named children. */
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;

public interface Bone {
    Map<String, Bone> getChildren();

    void transform(PoseStack pose);
}
