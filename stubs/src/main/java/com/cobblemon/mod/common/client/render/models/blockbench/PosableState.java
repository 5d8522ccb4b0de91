/** Stand-in for Cobblemon's PosableState: the animation state of one posable thing (its locators, primary animation, clock and model). */
package com.cobblemon.mod.common.client.render.models.blockbench;

import com.bedrockk.molang.runtime.MoLangRuntime;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockActiveAnimation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class PosableState {
    private final Map<String, MatrixWrapper> locatorStates = new HashMap<>();
    private final MoLangRuntime runtime = new MoLangRuntime();
    private Set<String> currentAspects = new HashSet<>();
    private PosableModel currentModel;
    private PrimaryAnimation primaryAnimation;
    private float partialTicks, animationSeconds;

    public abstract Entity getEntity();

    public Map<String, MatrixWrapper> getLocatorStates() { return locatorStates; }
    public MoLangRuntime getRuntime() { return runtime; }
    public Set<String> getCurrentAspects() { return currentAspects; }
    public void setCurrentAspects(Set<String> currentAspects) { this.currentAspects = currentAspects; }
    public PosableModel getCurrentModel() { return currentModel; }
    public void setCurrentModel(PosableModel currentModel) { this.currentModel = currentModel; }
    public PrimaryAnimation getPrimaryAnimation() { return primaryAnimation; }
    public void setPrimaryAnimation(PrimaryAnimation primaryAnimation) { this.primaryAnimation = primaryAnimation; }
    public float getPartialTicks() { return partialTicks; }
    public float getAnimationSeconds() { return animationSeconds; }

    public void updatePartialTicks(float partialTicks) { this.partialTicks = partialTicks; }

    public void updateAge(int age) { animationSeconds = (age + partialTicks) / 20F; }

    public void updateLocatorPosition(Vec3 position) {
        for (MatrixWrapper wrapper : locatorStates.values()) wrapper.updatePosition(position);
    }

    public void addPrimaryAnimation(PrimaryAnimation primary) {
        primaryAnimation = primary;
        primary.setStarted(animationSeconds);
        if (primary.getAnimation() instanceof BedrockActiveAnimation bedrock) bedrock.setStartedSeconds(animationSeconds);
    }

    public void addFirstAnimation(Set<String> animation) {
        if (currentModel == null) return;
        for (String name : animation) {
            ActiveAnimation found = currentModel.getAnimation(this, name, runtime);
            if (found != null) {
                addPrimaryAnimation(new PrimaryAnimation(found, t -> 1F, Set.of(), false));
                return;
            }
        }
    }
}
