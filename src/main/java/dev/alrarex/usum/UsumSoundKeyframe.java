package dev.alrarex.usum;

import com.cobblemon.mod.common.api.molang.ExpressionLike;
import com.cobblemon.mod.common.api.moves.animations.ActionEffectContext;
import com.cobblemon.mod.common.api.moves.animations.EntityProvider;
import com.cobblemon.mod.common.api.moves.animations.UsersProvider;
import com.cobblemon.mod.common.api.moves.animations.keyframes.ActionEffectKeyframe;
import com.cobblemon.mod.common.api.moves.animations.keyframes.EntityConditionalActionEffectKeyframe;
import com.cobblemon.mod.common.api.scheduling.SchedulingFunctionsKt;
import com.cobblemon.mod.common.util.MoLangExtensionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Plays one of Ultra Sun's move sounds at the right moment in a move's timeline,
 * at a fixed range.
 *
 * <p>The cue plays once per entity it sounds from, each entity counted once however
 * many providers offer it.
 *
 * <p>Which entities a cue sounds from is chosen by {@code entityCondition}, a MoLang
 * test. It defaults to {@code q.entity.is_user}.
 */
public class UsumSoundKeyframe implements ActionEffectKeyframe, EntityConditionalActionEffectKeyframe {

    public static final String TYPE = "horizons_movefx:usum_sound";

    /** Fixed range the sound is heard at, in blocks. */
    private static final float HEARING = 48f;

    /** Under {@code assets/horizons_movefx_usum/sounds.json}, so
     *  {@code horizons_movefx_usum:<name>}. */
    public String sound = "";

    public float delay = 0f;
    public float volume = 1f;
    public float pitch = 1f;

    /** Which entities this plays from, as a MoLang query. */
    public String entityCondition = "q.entity.is_user";

    /**
     * Transient, so serialization skips the compiled form. It is built once from entityCondition
     * on first use, so later changes to that string are ignored.
     */
    private transient ExpressionLike condition;

    @Override
    public ExpressionLike getEntityCondition() {
        if (condition == null) condition = MoLangExtensionsKt.asExpressionLike(entityCondition);
        return condition;
    }

    @Override
    public CompletableFuture<Unit> play(ActionEffectContext context) {
        // Names not listed in this build's sounds.json play nothing and schedule nothing.
        if (!UsumSounds.events().contains(sound)) return CompletableFuture.completedFuture(Unit.INSTANCE);

        List<Entity> at = new ArrayList<>();
        for (Object provider : context.getProviders()) {
            if (!(provider instanceof EntityProvider port)) continue;
            boolean isUser = provider instanceof UsersProvider;
            for (Entity entity : port.getEntities()) {
                // An entity is tested with each offering provider's user flag until one passes.
                // Once added, it is not tested again.
                if (!at.contains(entity) && test(context, entity, isUser)) at.add(entity);
            }
        }
        if (at.isEmpty()) return CompletableFuture.completedFuture(Unit.INSTANCE);

        SoundEvent event = SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath(UsumSounds.NAMESPACE, sound), HEARING);
        // Example: a volume of 6 plays at 4, and a pitch of 3 plays at 2.
        float vol = Mth.clamp(volume, 0f, 4f);
        float pit = Mth.clamp(pitch, 0.5f, 2f);

        // Visibility is judged when the sound plays, not when the keyframe starts.
        Runnable playIt = () -> {
            for (Entity entity : at) {
                // Entities are chosen up front but checked again here, since a delayed cue can
                // outlive its entity.
                if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) continue;
                // When the entity is hidden from some other player, bind the sound to the
                // entity; otherwise play it at the entity's centre.
                boolean hidden = level.players().stream()
                        .anyMatch(p -> p != entity && !entity.broadcastToPlayer(p));
                if (hidden) {
                    level.playSound(null, entity, event, entity.getSoundSource(), vol, pit);
                } else {
                    level.playSound(null, entity.getX(), entity.getY() + entity.getBbHeight() / 2,
                            entity.getZ(), event, entity.getSoundSource(), vol, pit);
                }
            }
        };
        // The delayed sound is fire-and-forget: the returned future completes at once, so later
        // keyframes do not wait for it.
        if (delay > 0f) {
            SchedulingFunctionsKt.delayedFuture(delay).thenRun(playIt);
        } else {
            playIt.run();
        }
        return CompletableFuture.completedFuture(Unit.INSTANCE);
    }
}
