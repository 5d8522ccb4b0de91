/** Stand-in for Cobblemon's LocatorAccess: the tree of a model's locator bones, which places locators in a posable state. */
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

public class LocatorAccess {
    public static final String PREFIX = "internal_locator__";
    private final Bone joint;
    private final Map<String, Bone> locators;
    private final List<LocatorAccess> children;

    public LocatorAccess(Bone joint, Map<String, Bone> locators, List<LocatorAccess> children) {
        this.joint = joint;
        this.locators = locators;
        this.children = children;
    }

    public Bone getJoint() { return joint; }
    public Map<String, Bone> getLocators() { return locators; }
    public List<LocatorAccess> getChildren() { return children; }

    public static LocatorAccess resolve(Bone bone) {
        Map<String, Bone> locators = new LinkedHashMap<>();
        List<LocatorAccess> children = new ArrayList<>();
        bone.getChildren().forEach((name, child) -> {
            if (name.startsWith(PREFIX)) locators.put(name.substring(PREFIX.length()), child);
            else {
                LocatorAccess access = resolve(child);
                if (access != null) children.add(access);
            }
        });
        return locators.isEmpty() && children.isEmpty() ? null : new LocatorAccess(bone, locators, children);
    }

    public void update(PoseStack pose, Map<String, MatrixWrapper> states, Vec3 position) {
        pose.pushPose();
        joint.transform(pose);
        locators.forEach((name, bone) -> {
            pose.pushPose();
            bone.transform(pose);
            states.computeIfAbsent(name, n -> new MatrixWrapper()).updateMatrix(pose.last().pose()).updatePosition(position);
            pose.popPose();
        });
        for (LocatorAccess child : children) child.update(pose, states, position);
        pose.popPose();
    }
}
