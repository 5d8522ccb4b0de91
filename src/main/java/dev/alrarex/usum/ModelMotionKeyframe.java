package dev.alrarex.usum;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.EntityProvider;
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider;
import com.cobblemon.mod.common.api.moves.animations.UsersProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import net.minecraft.world.entity.Entity;

/** Drives a battler's model-motion channel on the client. The data file supplies
    keys of up to 11 floats; this keyframe resolves those for the requested
    side ({@code user} or {@code target}) into flat 10-float records and ships them
    to nearby players. */
public class ModelMotionKeyframe implements ActionEffectKeyframe {

    public static final String TYPE = "horizons_movefx:model_motion";

    /** {@code user} or {@code target}. */
    public String who = "user";
    public float delay = 0f;
    public float[][] keys = new float[0][];

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        List<Entity> users = new java.util.ArrayList<>();
        List<Entity> targets = new java.util.ArrayList<>();
        // A provider of both kinds counts as a target, because that test comes first.
        for (Object provider : context.getProviders()) {
            if (provider instanceof TargetsProvider) {
                targets.addAll(((EntityProvider) provider).getEntities());
            } else if (provider instanceof UsersProvider) {
                users.addAll(((EntityProvider) provider).getEntities());
            }
        }
        // Any value other than the exact string target, null included, selects the users.
        boolean toTarget = "target".equals(who);
        List<Entity> battlers = toTarget ? targets : users;
        if (battlers.isEmpty() || keys.length == 0) {
            return CompletableFuture.completedFuture(Unit.INSTANCE);
        }
        // Payloads go to players near any battler, not only near the one being animated.
        List<Entity> all = MoveFx.battlers(context);

        for (Entity battler : battlers) {
            List<Entity> counterpart = toTarget ? users : targets;
            // Only the first entity on the other side is measured. The gap is 0 when there is no
            // partner, when the partner is the battler itself, or when it is in another level.
            Entity partner = counterpart.isEmpty() ? null : counterpart.getFirst();
            double gap = partner != null && partner != battler && partner.level() == battler.level()
                    ? Math.hypot(partner.getX() - battler.getX(), partner.getZ() - battler.getZ())
                    : 0.0;
            // Index 10 scales the horizontal gap to the partner; it is added to index 1.
            List<Float> out = new java.util.ArrayList<>();
            for (float[] key : keys) {
                if (key == null || key.length == 0) continue;
                float scale = key.length > 10 ? key[10] : 0f;
                for (int i = 0; i < ModelMotionPayload.STRIDE; i++) {
                    // Missing entries default to 0 for indices 0-6 and to 1 for 7-9, and entries
                    // past index 10 are dropped. Example: with a gap of 4, a key [a, b, c] becomes
                    // [a, b, c, 0, 0, 0, 0, 1, 1, 1], and an 11-float key with index 10 at 0.5
                    // adds 2 to index 1.
                    float value = i < key.length ? key[i] : (i >= 7 ? 1f : 0f);
                    if (i == 1) value += (float) (scale * gap);
                    out.add(value);
                }
            }
            // This is empty only when every key was null or empty; that battler then gets no
            // payload.
            if (out.isEmpty()) continue;
            MoveFx.sendNear(all, new ModelMotionPayload(battler.getId(), Math.max(0f, delay), out));
        }
        return CompletableFuture.completedFuture(Unit.INSTANCE);
    }
}
