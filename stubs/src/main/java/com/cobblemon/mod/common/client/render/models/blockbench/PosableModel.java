/** Stand-in for Cobblemon's PosableModel: a model's bones, named parts, poses, animations, locators and profile transforms (nothing is drawn). */
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.ModelPartTransformation;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class PosableModel {
    private final Bone rootPart;
    private final Map<String, ModelPart> relevantPartsByName = new HashMap<>();
    private final List<ModelPartTransformation> defaultPositions = new ArrayList<>();
    private final Map<String, Pose> poses = new HashMap<>();
    private final Map<String, BedrockAnimation> animations = new HashMap<>();
    private LocatorAccess locatorAccess;
    private float profileScale = 1F;
    private Vec3 profileTranslation = Vec3.ZERO;
    private Float profileSummaryScale;
    private Vec3 profileSummaryTranslation;

    public PosableModel(Bone rootPart) {
        this.rootPart = rootPart;
    }

    public Bone getRootPart() { return rootPart; }
    public Map<String, ModelPart> getRelevantPartsByName() { return relevantPartsByName; }
    public List<ModelPartTransformation> getDefaultPositions() { return defaultPositions; }
    public Map<String, Pose> getPoses() { return poses; }
    public Map<String, BedrockAnimation> getAnimations() { return animations; }
    public LocatorAccess getLocatorAccess() { return locatorAccess; }
    public void setLocatorAccess(LocatorAccess locatorAccess) { this.locatorAccess = locatorAccess; }
    public float getProfileScale() { return profileScale; }
    public void setProfileScale(float profileScale) { this.profileScale = profileScale; }
    public Vec3 getProfileTranslation() { return profileTranslation; }
    public void setProfileTranslation(Vec3 profileTranslation) { this.profileTranslation = profileTranslation; }
    public Float getProfileSummaryScale() { return profileSummaryScale; }
    public void setProfileSummaryScale(Float profileSummaryScale) { this.profileSummaryScale = profileSummaryScale; }
    public Vec3 getProfileSummaryTranslation() { return profileSummaryTranslation; }
    public void setProfileSummaryTranslation(Vec3 profileSummaryTranslation) { this.profileSummaryTranslation = profileSummaryTranslation; }

    public void initializeLocatorAccess() {
        LocatorAccess access = LocatorAccess.resolve(rootPart);
        locatorAccess = access != null ? access : new LocatorAccess(rootPart, Map.of(), List.of());
    }

    public ActiveAnimation getAnimation(PosableState state, String name, MoLangRuntime runtime) {
        BedrockAnimation animation = animations.get(name);
        return animation == null ? null : new BedrockActiveAnimation(animation);
    }

    /**
     * Does nothing in this stub, so neither poses nor animations move any part, unlike Cobblemon,
     * which applies them to the model.
     */
    public void applyAnimations(Entity entity, PosableState state, float limbSwing, float limbSwingAmount, float ageInTicks, float headYaw, float headPitch) {}

    public void updateLocators(Entity entity, PosableState state) {
        Vec3 position = entity == null ? Vec3.ZERO : entity.position();
        state.getLocatorStates().computeIfAbsent("root", n -> new MatrixWrapper()).updatePosition(position);
        if (locatorAccess != null) locatorAccess.update(new PoseStack(), state.getLocatorStates(), position);
    }
}
