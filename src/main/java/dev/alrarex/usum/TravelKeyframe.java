package dev.alrarex.usum;

import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.TargetsProvider;
import com.cobblemon.mod.common.api.moves.animations.UsersProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import com.cobblemon.mod.common.api.scheduling.SchedulingFunctionsKt;

import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Waits as long as a thing takes to travel from the user to the target at an even
 * rate, so what follows in the move lands on arrival.
 */
public class TravelKeyframe implements ActionEffectKeyframe {

    public static final String TYPE = "horizons_movefx:travel";

    /** Blocks moved per second. */
    public float speed = 12f;
    /** The shortest wait, in seconds. */
    public float min = 0.1f;
    /** The longest wait, in seconds. */
    public float max = 2.5f;
    /** Added to every wait, in seconds. */
    public float add = 0f;
    /** What it waits when the two sides cannot be measured apart. */
    public float fallback = 0.4f;

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        Entity user = null;
        Entity target = null;
        for (Object provider : context.getProviders()) {
            // Each side takes the first entity of the first non-empty provider of its kind. Once a
            // side is set, later providers of that kind are ignored.
            if (provider instanceof UsersProvider port && user == null && !port.getEntities().isEmpty()) {
                user = port.getEntities().getFirst();
            } else if (provider instanceof TargetsProvider port && target == null && !port.getEntities().isEmpty()) {
                target = port.getEntities().getFirst();
            }
        }
        float seconds = fallback;
        // The fallback is used when either side is missing, both are the same entity, they are in
        // different levels, or speed is not positive.
        if (user != null && target != null && user != target && user.level() == target.level() && speed > 0f) {
            double distance = centre(user).distanceTo(centre(target));
            // Distance runs between body mid-heights. Example: 6 blocks at speed 12 waits 0.5 s,
            // while 60 blocks gives 5 s, cut to the max of 2.5.
            seconds = Mth.clamp((float) (distance / speed), min, max);
        }
        // add applies after the clamp and to the fallback too, so the wait can exceed max. A
        // negative total waits zero.
        return SchedulingFunctionsKt.delayedFuture(Math.max(0f, seconds + add));
    }

    private static net.minecraft.world.phys.Vec3 centre(Entity entity) {
        return entity.position().add(0, entity.getBbHeight() / 2, 0);
    }
}
