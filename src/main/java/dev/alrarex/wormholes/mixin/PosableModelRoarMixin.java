package dev.alrarex.wormholes.mixin;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;

import dev.alrarex.wormholes.client.BurnsSkyClient;
import dev.alrarex.wormholes.client.RoarClient;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The roar and sky-burn overlay, applied after the model's own animations:
 *
 * <ul>
 *   <li>chest, neck and head are raised by the roar ({@link RoarClient}) or the sky lift
 *       ({@link BurnsSkyClient}), whichever is stronger;</li>
 *   <li>the jaw swings open with the stronger of the two;</li>
 *   <li>past 0.3 the open-mouth parts are shown at full scale.</li>
 * </ul>
 * The mouth is tracked for {@link BurnsSkyClient} either way.
 */
@Mixin(value = PosableModel.class, remap = false)
public abstract class PosableModelRoarMixin {

    /**
     * These six values are radians; each comment gives the angle in degrees.
     */
    private static final float NECK_LIFT = 0.31415927f;       // 18°
    private static final float HEAD_LIFT = 0.17453292f;       // 10°
    private static final float JAW_DROP = 0.61086524f;        // 35°
    private static final float SKY_CHEST_LIFT = 0.2617994f;   // 15°
    private static final float SKY_NECK_LIFT = 0.6981317f;    // 40°
    private static final float SKY_HEAD_LIFT = 0.5235988f;    // 30°
    private static final String[] MOUTHS = {"mouth_open", "mouth_open2"};

    @Inject(method = "applyAnimations", at = @At("TAIL"))
    private void hyperspace_wormholes$roar(Entity entity, PosableState state, float limbSwing,
                                           float limbSwingAmount, float ageInTicks, float headYaw,
                                           float headPitch, CallbackInfo ci) {
        // Skips all per-model work while nothing roars and no sky-burn run is active.
        if (entity == null || (!RoarClient.anyRoaring() && BurnsSkyClient.runs().isEmpty())) return;
        PosableModel model = (PosableModel) (Object) this;
        // applyAnimations receives no partial tick, so it is read from the client timer.
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float roar = RoarClient.roarAmount(entity, partialTick);
        float sky = BurnsSkyClient.headLift(entity, partialTick);
        // The jaw and the mouth threshold use whichever of roar and sky is stronger.
        float amount = Math.max(roar, sky);
        // With nothing to apply, the pose is left untouched but the mouth is still tracked.
        if (amount <= 0f) {
            BurnsSkyClient.trackMouth(entity, model, state);
            return;
        }
        Map<String, ModelPart> parts = model.getRelevantPartsByName();
        ModelPart neck = parts.get("neck");
        ModelPart head = parts.get("head");
        ModelPart chest = parts.get("torso_upper");
        // For example, roar 1 and sky 0.5 give neck max(0.314, 0.349) = 0.349 radians.
        float neckLift = Math.max(NECK_LIFT * roar, SKY_NECK_LIFT * sky);
        float headLift = Math.max(HEAD_LIFT * roar, SKY_HEAD_LIFT * sky);
        // Subtracting from xRot lifts the part. Only the sky lift moves the chest.
        if (chest != null) chest.xRot -= SKY_CHEST_LIFT * sky;
        if (neck != null) neck.xRot -= neckLift;
        // Without a neck the head takes the neck's lift as well.
        if (head != null) head.xRot -= neck != null ? headLift : (neckLift + headLift);
        ModelPart jaw = parts.get("jaw");
        // Adding to xRot swings the jaw open; amount 1 opens it the full 35°.
        if (jaw != null) jaw.xRot += JAW_DROP * amount;
        // At 0.3 or below, the mouth parts keep whatever visibility and scale the animations set.
        if (amount > 0.3f) {
            for (String mouth : MOUTHS) {
                ModelPart part = parts.get(mouth);
                if (part != null) {
                    part.visible = true;
                    part.zScale = 1f;
                    part.yScale = 1f;
                    part.xScale = 1f;
                }
            }
        }
        // Runs after every edit, so the tracked mouth reflects the lifted head and open jaw.
        BurnsSkyClient.trackMouth(entity, model, state);
    }
}
