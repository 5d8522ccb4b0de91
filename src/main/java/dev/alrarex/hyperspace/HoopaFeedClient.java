package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.Packets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Plays the animations the server sends, on a timer of its own, and turns the Pokémon toward the given facing. */
public class HoopaFeedClient {

    /** Fade-in and fade-out, in seconds. */
    private static final float FADE_IN = 0.25f;
    private static final float FADE_OUT = 0.4f;
    /** Most degrees the facing turns per update. */
    private static final float TURN = 30f;
    /** Ticks to wait for the entity before dropping the run. */
    private static final int LATE = 40;

    /**
     * Runs are keyed by entity id, so at most one run exists per entity.
     */
    private static final Map<Integer, Run> runs = new HashMap<>();

    private static class Run {
        String motion;
        long start;
        PrimaryAnimation playing;
        float yaw;
        /**
         * The yaw last applied. It is null until the first face call, so turning starts from the
         * body rotation.
         */
        Float shown;
    }

    public static void register() {
        Packets.onClient(HoopaFeed.Play.TYPE, payload -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;

            // A facing update: turn toward the new yaw, keep the animation.
            if (payload.motion().equals("face")) {
                Run run = runs.get(payload.entity());
                if (run != null) run.yaw = payload.yaw();
                return;
            }

            // Any other motion ends the current run. An empty motion only stops it.
            Run old = runs.remove(payload.entity());
            if (payload.motion().isEmpty()) {
                if (old != null) {
                    Entity entity = mc.level.getEntity(payload.entity());
                    // Cleared only if the entity still plays this run's animation, so an animation
                    // started elsewhere is left alone.
                    if (entity instanceof PokemonEntity p && p.getDelegate() instanceof PosableState state && state.getPrimaryAnimation() == old.playing) {
                        state.setPrimaryAnimation(null);
                    }
                }
                return;
            }

            Run run = new Run();
            run.motion = payload.motion();
            run.start = mc.level.getGameTime();
            run.yaw = payload.yaw();
            runs.put(payload.entity(), run);
            // Ticked at once, so the animation starts without waiting for the next client tick.
            tick(mc);
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));
    }

    private static void tick(Minecraft mc) {
        if (mc.level == null) {
            runs.clear();
            return;
        }

        long now = mc.level.getGameTime();
        Iterator<Map.Entry<Integer, Run>> it = runs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Run> entry = it.next();
            Run run = entry.getValue();
            // Game ticks to seconds. Example: 30 ticks is 1.5 s.
            float elapsed = (now - run.start) / 20f;

            // A motion is either "group/name" or a bare name in the default group. With no slash,
            // substring(0) yields the whole motion.
            int slash = run.motion.indexOf('/');
            String group = slash < 0 ? "hoopa_confined_hyperspace" : run.motion.substring(0, slash);
            String name = run.motion.substring(slash + 1);
            BedrockAnimation animation = BedrockAnimationRepository.INSTANCE.getAnimationOrNull(group, "animation." + group + "." + name);
            // Unchained motions and catches end a little before the clip itself does.
            if (animation == null || elapsed >= animation.getAnimationLength() - (slash < 0 || name.startsWith("catch") ? 0.15 : 0.0)) {
                it.remove();
                continue;
            }

            // The entity may not be loaded yet. The run waits up to LATE ticks (2 s), then is
            // dropped.
            if (!(mc.level.getEntity(entry.getKey()) instanceof PokemonEntity pokemon) || pokemon.isRemoved() || !(pokemon.getDelegate() instanceof PosableState state)) {
                if (now - run.start > LATE) it.remove();
                continue;
            }

            face(pokemon, run);
            // Already playing this run's animation, so it is not added again.
            if (run.playing != null && state.getPrimaryAnimation() == run.playing) continue;

            // Chained clips fade in only on a summon and out only on a catch; standalone ones fade both ways.
            float length = (float) animation.getAnimationLength();
            boolean chained = slash >= 0;
            float in = chained && !name.startsWith("summon") ? 0f : FADE_IN;
            float out = chained && !name.startsWith("catch") ? 0f : FADE_OUT;

            BedrockActiveAnimation active = new BedrockActiveAnimation(animation);
            // The weight is the lower of the fade-in and fade-out ramps, both in seconds. Example:
            // length 2 s and in 0.25 s at progress 0.05 (0.1 s) gives 0.4.
            PrimaryAnimation primary = new PrimaryAnimation(active, progress -> Mth.clamp(Math.min(
                    in == 0 ? 1f : progress * length / in,
                    out == 0 ? 1f : (1f - progress) * length / out), 0f, 1f), Set.of(), false);
            state.addPrimaryAnimation(primary);
            // Backdate both clocks so a late start picks up mid-animation.
            primary.setStarted(primary.getStarted() - elapsed);
            active.setStartedSeconds(active.getStartedSeconds() - elapsed);
            run.playing = primary;
        }
    }

    /** Turns rotation, body and head toward the goal yaw by at most {@link #TURN} degrees per call. */
    private static void face(PokemonEntity pokemon, Run run) {
        float before = run.shown == null ? pokemon.yBodyRot : run.shown;
        float now = Mth.approachDegrees(before, run.yaw, TURN);
        run.shown = now;
        // Previous rotations are set to before, so frame interpolation runs from before to now.
        pokemon.yRotO = before;
        pokemon.setYRot(now);
        pokemon.yBodyRotO = before;
        pokemon.setYBodyRot(now);
        pokemon.yHeadRotO = before;
        pokemon.setYHeadRot(now);
    }
}
